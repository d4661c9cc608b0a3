// Stand-in for the sing-box Go core (libbox), written for this project's tests and JVM host.
// It is not the real library: only the members the app calls, with small real behaviour.
package io.nekohasekai.libbox;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Libbox {
    /** Inbound types the app's own code writes (profiles: tun; country preflight: http). */
    static final Set<String> INBOUND_TYPES = new HashSet<>(Arrays.asList("tun", "http"));
    /** Outbound types the app's own code writes (ProfileConverter, Hysteria2Config, MultiCountryConfig). */
    static final Set<String> OUTBOUND_TYPES = new HashSet<>(Arrays.asList(
        "hysteria2", "vless", "trojan", "selector", "urltest", "direct", "block"));
    /** Endpoint types the app writes (ProfileConverter's WireGuard profile). */
    static final Set<String> ENDPOINT_TYPES = new HashSet<>(Arrays.asList("wireguard"));

    private static final AtomicInteger REFNUMS = new AtomicInteger();

    private Libbox() {
    }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler, options);
    }

    /** The stand-in has no memory limit to set. */
    public static void setMemoryLimit(boolean enabled) {
    }

    /** Throws IllegalArgumentException when the config would not start. */
    public static void checkConfig(String configContent) {
        // A bad config surfaces as an unchecked IllegalArgumentException, while the gomobile
        // binding of the real checkConfig declares a checked Exception for the Go error.
        parseConfig(configContent);
    }

    static int nextRefnum() {
        return REFNUMS.incrementAndGet();
    }

    /**
     * Parses and checks a config: one JSON object with non-empty "inbounds" and "outbounds"
     * arrays, every entry an object with a known "type", at most one tun inbound, and known
     * types in "endpoints" if present.
     */
    static JSONObject parseConfig(String configContent) {
        if (configContent == null || configContent.trim().isEmpty()) throw invalid("empty config");
        JSONObject root;
        try {
            JSONTokener tokener = new JSONTokener(configContent);
            Object value = tokener.nextValue();
            if (!(value instanceof JSONObject)) throw invalid("config is not a JSON object");
            if (tokener.nextClean() != 0) throw invalid("trailing content after the JSON object");
            root = (JSONObject) value;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid config: " + e.getMessage(), e);
        }
        // Empty or missing inbounds or outbounds are rejected, and only the few listed types pass,
        // whereas sing-box accepts a config without inbounds and many more inbound and outbound
        // types.
        JSONArray inbounds = requireArray(root, "inbounds");
        JSONArray outbounds = requireArray(root, "outbounds");
        int tuns = 0;
        for (int i = 0; i < inbounds.length(); i++) {
            if ("tun".equals(requireType(inbounds, i, "inbounds", INBOUND_TYPES))) tuns++;
        }
        if (tuns > 1) throw invalid("more than one tun inbound");
        for (int i = 0; i < outbounds.length(); i++) requireType(outbounds, i, "outbounds", OUTBOUND_TYPES);
        if (root.has("endpoints")) {
            JSONArray endpoints = root.optJSONArray("endpoints");
            if (endpoints == null) throw invalid("\"endpoints\" is not an array");
            for (int i = 0; i < endpoints.length(); i++) requireType(endpoints, i, "endpoints", ENDPOINT_TYPES);
        }
        return root;
    }

    private static JSONArray requireArray(JSONObject root, String key) {
        JSONArray array = root.optJSONArray(key);
        if (array == null) throw invalid("missing \"" + key + "\" array");
        if (array.length() == 0) throw invalid("empty \"" + key + "\" array");
        return array;
    }

    private static String requireType(JSONArray array, int index, String key, Set<String> known) {
        JSONObject entry = array.optJSONObject(index);
        if (entry == null) throw invalid(key + "[" + index + "] is not an object");
        Object type = entry.opt("type");
        if (!(type instanceof String)) throw invalid(key + "[" + index + "] has no type");
        if (!known.contains(type)) throw invalid(key + "[" + index + "]: unknown type \"" + type + "\"");
        return (String) type;
    }

    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException("Invalid config: " + message);
    }
}
