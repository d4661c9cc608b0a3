/*
 * Chooses a country endpoint: candidates filters outbound tags by country, fastest picks one from
 * probe results, and freeze rewrites the configuration JSON to use only that endpoint.
 */
package su.bravavo.android.runtime;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CountryPolicy {
    public static final long VERIFIED_WITHOUT_METRIC = -2L;

    private CountryPolicy() {}

    /**
     * "auto" keeps every tag; otherwise a tag must look like "rowray-DE-3", whose characters 7 to
     * 8 ("DE") must equal the request.
     */
    public static List<String> candidates(List<String> tags, String requestedCountry) {
        List<String> result = new ArrayList<>();
        for (String tag : tags) {
            if (!"auto".equals(requestedCountry) && (!tag.matches("rowray-[A-Z]{2}-[0-9]+") ||
                !requestedCountry.equals(tag.substring(7, 9)))) continue;
            result.add(tag);
        }
        return result;
    }

    /**
     * Skips negative values and keeps the first of equal times, so [-1, 30, 30] picks index 1.
     * With no time, the first VERIFIED_WITHOUT_METRIC entry wins; otherwise null.
     */
    public static String fastest(List<String> candidates, long[] handshakesMs) {
        if (candidates.size() != handshakesMs.length) {
            throw new IllegalArgumentException("Candidate result mismatch");
        }
        String best = null;
        long bestMs = Long.MAX_VALUE;
        for (int i = 0; i < handshakesMs.length; i++) {
            long value = handshakesMs[i];
            if (value < 0 || value >= bestMs) continue;
            bestMs = value;
            best = candidates.get(i);
        }
        if (best != null) return best;
        for (int i = 0; i < handshakesMs.length; i++) {
            if (handshakesMs[i] == VERIFIED_WITHOUT_METRIC) return candidates.get(i);
        }
        return null;
    }

    /**
     * Keeps every hysteria2 outbound tagged selectedTag and all direct outbounds in original
     * order, then appends the "proxy" selector narrowed to that tag as its only member and
     * default.
     */
    public static String freeze(String configurationJson, String selectedTag) throws Exception {
        JSONObject root = new JSONObject(configurationJson);
        JSONArray outbounds = root.getJSONArray("outbounds");
        JSONArray transports = new JSONArray();
        JSONObject group = null;
        boolean selectedTransport = false;
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            String tag = outbound.optString("tag");
            if (selectedTag.equals(tag) && "hysteria2".equals(outbound.optString("type"))) {
                transports.put(outbound);
                selectedTransport = true;
            }
            if ("direct".equals(outbound.optString("type"))) transports.put(outbound);
            if ("proxy".equals(tag) && "selector".equals(outbound.optString("type"))) group = outbound;
        }
        boolean selectableGroup = group != null;
        if (selectableGroup) {
            boolean present = false;
            JSONArray groupMembers = group.getJSONArray("outbounds");
            for (int i = 0; i < groupMembers.length(); i++) {
                if (selectedTag.equals(groupMembers.getString(i))) present = true;
            }
            selectableGroup = present;
        }
        // Throws unless the tag is both a hysteria2 outbound and a member of the selector, so the
        // result never points the group at a missing outbound.
        if (!selectedTransport || !selectableGroup) {
            throw new IllegalArgumentException("Selected endpoint not in group");
        }
        group.put("outbounds", new JSONArray().put(selectedTag))
            .put("default", selectedTag)
            .put("interrupt_exist_connections", false);
        transports.put(group);
        root.put("outbounds", transports);
        return root.toString();
    }
}
