/*
 * Builds a diagnostics report: the caller's reason, a version line, then key=value lines taken
 * from two JSON files in the app's files directory. Any read or parse error stops the details and
 * adds runtimeDetails=unavailable. Lines already appended are kept. Free-form values are filtered,
 * with status and phase through safe and the country through a two-uppercase-letter check, and
 * anything else becomes unknown.
 */
package su.bravavo.android.runtime;

import android.content.Context;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.profile.RuntimeStateStore;

public final class RuntimeDiagnostics {
    private RuntimeDiagnostics() {}

    public static String append(Context context, String reason) {
        // The reason is used as given, with no separator added after it.
        StringBuilder text = new StringBuilder(reason).append("version=1.1.15\n");
        try {
            JSONObject state = read(context, "secray_runtime_v2.json");
            long now = SystemClock.elapsedRealtime();
            long runtimeUpdated = state.optLong("updated", -1L);
            long latencyUpdated = state.optLong("latencyUpdatedMs", -1L);
            text.append("runtimeStatus=").append(safe(state.optString("status", "unknown"))).append('\n');
            text.append("runtimePhase=").append(safe(state.optString("phase", "unknown"))).append('\n');
            // Age in whole seconds against elapsedRealtime. For example, updated 5000 and now
            // 17500 give 12. A missing, non-positive or future timestamp gives -1.
            text.append("runtimeAgeSeconds=").append(runtimeUpdated > 0L && now >= runtimeUpdated ? (now - runtimeUpdated) / 1000L : -1L).append('\n');
            text.append("httpsResponseMs=").append(state.optLong("latency", -1L)).append('\n');
            text.append("latencyMetric=https_warm_3_median\n");
            text.append("latencyScope=client_to_internet_via_vpn_not_server_rtt\n");
            text.append("probeAgeSeconds=").append(latencyUpdated > 0L && now >= latencyUpdated
                    ? (now - latencyUpdated) / 1000L : -1L).append('\n');
            // Read inside the same try, so a missing profile file still keeps the runtime lines
            // above.
            JSONObject cached = read(context, "rowray-profile-info.json");
            text.append("tlsVerificationDisabled=").append(cached.optBoolean("insecure", false)).append('\n');
            text.append("countryMode=").append(CountrySelection.choice(context,
                    cached.optString("profileId", ""))).append('\n');
            String country = cached.optString("selectedCountry", "");
            // Only two uppercase letters pass, and anything else is reported as unknown.
            text.append("sessionCountry=").append(country.matches("[A-Z]{2}")
                    ? country : "unknown").append('\n');
            text.append("countrySelection=verified_https_before_tun_frozen_for_session\n");
        } catch (Exception ignored) {
            text.append("runtimeDetails=unavailable\n");
        }
        return text.toString();
    }

    private static JSONObject read(Context context, String name) throws Exception {
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), name));
        // Reads under the lock on RuntimeStateStore.INSTANCE, decoding the whole file as UTF-8. A
        // missing file throws, which goes to the caller's catch.
        synchronized (RuntimeStateStore.INSTANCE) {
            return new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
        }
    }

    private static String safe(String value) {
        // Only 1 to 40 lowercase letters or underscores pass, so an empty or null value becomes
        // unknown.
        return value != null && value.matches("[a-z_]{1,40}") ? value : "unknown";
    }
}
