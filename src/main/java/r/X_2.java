/*
 * An immutable holder for one int, set once in the constructor.
 */
package r;

/** Names which window insets R.a_2.b pads by. */
public final class X_2 {
    public final int kind;

    public X_2(int kind) {
        this.kind = kind;
    }
}
