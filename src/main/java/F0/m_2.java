/*
 * The static a compares raw codes, so callers can test an action without creating an instance.
 */
package F0;

/** A input-method action code (a); a(x, y) compares two codes. */
public final class m_2 {
    public final int a;

    public m_2(int code) {
        this.a = code;
    }

    public static boolean a(int code, int other) {
        return code == other;
    }
}
