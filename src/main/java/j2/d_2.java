/*
 * Packs two floats' raw bits into one long.
 */
package j2;

/** DpSize(width, height), packed as Compose packs it. */
public final class d_2 {
    private d_2() {
    }

    public static long a(float width, float height) {
        // The mask keeps height's sign bits out of width's word.
        return ((long) Float.floatToRawIntBits(width) << 32) | (Float.floatToRawIntBits(height) & 0xffffffffL);
    }
}
