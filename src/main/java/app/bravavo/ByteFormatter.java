/*
 * Turns a byte count into a size string such as "512 B" or "1,50 KB", with Russian-locale
 * decimals; zero and negative counts give "0 B".
 */
package app.bravavo;

import java.util.Arrays;
import java.util.Locale;

import kotlin.ranges.RangesKt;

public abstract class ByteFormatter {
    public static final Locale ruLocale = new Locale("ru", "RU");

    // Formats a byte count using 1024-based units.
    public static final String formatBytes(long j) {
        if (j <= 0) {
            return "0 B";
        }
        String[] strArr = {"B", "KB", "MB", "GB", "TB"};
        // The unit index is the truncated log base 1024 of j, clamped to 0..4; for j = 1536 it is
        // 1, pow is 1.5, and the result is "1,50 KB".
        int clamp = RangesKt.coerceIn((int) (Math.log(j) / Math.log(1024.0d)), 0, 4);
        double pow = j / Math.pow(1024.0d, clamp);
        if (clamp == 0) {
            return j + " " + strArr[clamp];
        }
        return String.format(ruLocale, "%.2f %s", Arrays.copyOf(new Object[]{Double.valueOf(pow), strArr[clamp]}, 2));
    }
}
