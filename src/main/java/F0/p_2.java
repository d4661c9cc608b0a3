/*
 * The static a compares raw keyboard type codes, so callers can test without creating an instance.
 */
package F0;

/** A keyboard type code (a); a(x, y) compares two codes. */
public final class p_2 {
    public final int a;

    public p_2(int code) {
        this.a = code;
    }

    public static boolean a(int code, int other) {
        return code == other;
    }
}
