/*
 * The static a compares raw codes, so callers can test a capitalization without creating an
 * instance.
 */
package F0;

/** A capitalization code (a); a(x, y) compares two codes. */
public final class o_2 {
    public final int a;

    public o_2(int code) {
        this.a = code;
    }

    public static boolean a(int code, int other) {
        return code == other;
    }
}
