package urls;

import kotlin.text.StringsKt;

/**
 * String steps the preference edits apply to stored links.
 */
public final class UrlStrings {
    private UrlStrings() {
    }

    /**
     * Trims the link. Parsed links are stored trimmed, so normalizing a stored value gives it back
     * unchanged.
     */
    public static String normalizeUrl(String url) {
        return url.trim();
    }

    /**
     * Blank text becomes null, which removes the preference instead of storing an empty value.
     */
    public static String nullIfBlank(String value) {
        return value == null || StringsKt.isBlank(value) ? null : value;
    }
}
