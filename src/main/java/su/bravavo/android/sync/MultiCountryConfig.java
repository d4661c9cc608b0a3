package su.bravavo.android.sync;

import android.util.Base64;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MultiCountryConfig {
    private MultiCountryConfig() {
    }

    public static String buildIfSupported(String responseBody, boolean vpnSession) {
        if (responseBody == null || responseBody.length() > 2_097_152) return null;
        String text = responseBody.trim();
        if (!text.contains("://") && !text.startsWith("{")) {
            try {
                text = new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8).trim();
            } catch (IllegalArgumentException ignored) {
                // Undecodable text makes the body unsupported rather than an error.
                return null;
            }
        }
        Set<String> urls = new LinkedHashSet<>();
        for (String line : text.split("\\r?\\n")) {
            String clean = line.trim();
            if (clean.isEmpty()) continue;
            String scheme = clean.toLowerCase(Locale.ROOT);
            // One line of any other kind makes the whole body unsupported. Duplicate links
            // collapse in the set, so the 16-link limit counts distinct links, and going over it
            // throws instead of returning null.
            if (!scheme.startsWith("hysteria2://") && !scheme.startsWith("hy2://")) return null;
            urls.add(clean);
            if (urls.size() > 16) {
                throw new IllegalArgumentException("Слишком много серверов в подписке (максимум 16).");
            }
        }
        if (urls.isEmpty()) return null;
        if (urls.size() == 1) return Hysteria2Config.build(urls.iterator().next(), false);
        try {
            JSONArray outbounds = new JSONArray();
            JSONArray tags = new JSONArray();
            JSONObject first = null;
            JSONArray exclusions = new JSONArray();
            int index = 0;
            for (String url : urls) {
                // Each link is fully checked by build, so one invalid link aborts the whole
                // subscription with that link's message.
                JSONObject config = new JSONObject(Hysteria2Config.build(url, false));
                if (first == null) first = config;
                JSONObject outbound = config.getJSONArray("outbounds").getJSONObject(0);
                String code = country(url);
                // Tags join the country code and the position, e.g. rowray-DE-0 and rowray-DE-1,
                // so two servers in one country stay distinct.
                String tag = "rowray-" + code + "-" + (index++);
                outbound.put("tag", tag);
                outbounds.put(outbound);
                tags.put(tag);
                // Exclusions from every IP-literal server are gathered, so none of those servers
                // is routed into the tunnel.
                JSONArray routeExclude = config.getJSONArray("inbounds").getJSONObject(0)
                    .optJSONArray("route_exclude_address");
                if (routeExclude != null) {
                    for (int ip = 0; ip < routeExclude.length(); ip++) exclusions.put(routeExclude.get(ip));
                }
            }
            // The selector takes the proxy tag and defaults to the first server. A direct outbound
            // is added again because the first configuration's outbound list is replaced entirely.
            outbounds.put(new JSONObject()
                .put("type", "selector").put("tag", "proxy").put("outbounds", tags)
                .put("default", tags.getString(0))
                .put("interrupt_exist_connections", false));
            outbounds.put(new JSONObject().put("type", "direct").put("tag", "direct"));
            first.put("outbounds", outbounds);
            if (exclusions.length() > 0) {
                first.getJSONArray("inbounds").getJSONObject(0).put("route_exclude_address", exclusions);
            }
            return first.toString();
        } catch (IllegalArgumentException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalArgumentException("Не удалось прочитать страны подписки.", error);
        }
    }

    /**
     * Reads the decoded #fragment. A flag emoji wins; failing that, a trailing uppercase pair at
     * the start or after a hyphen, space or underscore; failing both, ZZ.
     */
    private static String country(String url) throws Exception {
        String raw = new URI(url).getRawFragment();
        String label = raw == null ? "" : URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
        int[] codes = label.codePoints().toArray();
        // Two consecutive regional indicator symbols form a flag emoji.
        for (int index = 0; index + 1 < codes.length; index++) {
            if (codes[index] >= 0x1f1e6 && codes[index] <= 0x1f1ff
                    && codes[index + 1] >= 0x1f1e6 && codes[index + 1] <= 0x1f1ff) {
                // Each indicator maps to a letter by its offset, e.g. U+1F1E9 followed by U+1F1EA
                // gives DE.
                return "" + (char) ('A' + codes[index] - 0x1f1e6)
                    + (char) ('A' + codes[index + 1] - 0x1f1e6);
            }
        }
        // Only uppercase matches, e.g. Fast_NL or NL gives NL, while Fast-nl gives ZZ.
        Matcher code = Pattern.compile("(?:^|[- _])([A-Z]{2})$").matcher(label);
        return code.find() ? code.group(1) : "ZZ";
    }
}
