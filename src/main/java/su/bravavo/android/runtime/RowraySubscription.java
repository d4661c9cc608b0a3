/*
 * Checks subscription URLs and derives values from them. A URL is accepted only if it uses https,
 * has one of two fixed authorities on port 9443, and a path of /sub/ plus a 43-character token of
 * letters, digits, underscore or hyphen. It must have no user info, query or fragment. base and
 * token return null for anything else, and statusPath picks a query-style status path for the two
 * known bases and a path-style one otherwise.
 */
package su.bravavo.android.runtime;

import java.net.URI;
import java.util.regex.Pattern;

public final class RowraySubscription {
    public static final String BASE = "https://subscription.example:9443";
    public static final String IP_BASE = "https://203.0.113.10:9443";

    private static final String AUTHORITY = "subscription.example:9443";
    private static final String IP_AUTHORITY = "203.0.113.10:9443";
    private static final Pattern PATH = Pattern.compile("/sub/[A-Za-z0-9_-]{43}");

    private RowraySubscription() {}

    public static String base(String subscriptionUrl) {
        URI uri = validatedUri(subscriptionUrl);
        if (uri == null) {
            return null;
        }
        // The IP authority is matched case-sensitively, so every other valid URL maps to BASE.
        return IP_AUTHORITY.equals(uri.getRawAuthority()) ? IP_BASE : BASE;
    }

    public static String statusPath(String base) {
        return BASE.equalsIgnoreCase(base) || IP_BASE.equalsIgnoreCase(base)
            ? "/api/android/status?token="
            : "/api/android/status/";
    }

    public static String token(String subscriptionUrl) {
        URI uri = validatedUri(subscriptionUrl);
        // The path already matched PATH, so this yields exactly the 43-character token.
        return uri == null ? null : uri.getRawPath().substring("/sub/".length());
    }

    private static URI validatedUri(String subscriptionUrl) {
        // Overlong input is rejected before parsing.
        if (subscriptionUrl == null || subscriptionUrl.length() > 200) {
            return null;
        }
        try {
            URI uri = new URI(subscriptionUrl);
            // A path of /sub/ plus 42 characters fails the pattern, and so does any trailing
            // slash.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                || !(AUTHORITY.equalsIgnoreCase(uri.getRawAuthority())
                    || IP_AUTHORITY.equals(uri.getRawAuthority()))
                || uri.getPort() != 9443
                || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || !PATH.matcher(uri.getRawPath()).matches()) {
                return null;
            }
            return uri;
        } catch (Exception ignored) {
            return null;
        }
    }
}
