/*
 * An immutable value: equality compares the text, the packed selection long and the composition. A
 * new instance with the same content therefore equals the old one, which the equals checks in w0_2
 * rely on.
 */
package F0;

import java.util.Objects;

/** A text field's value: text (a), selection (b) and composition (c). */
public final class z_2 {
    public final z0.f_2 a;
    public final long b;
    public final z0.G_2 c;

    /**
     * Wraps the plain text in an f_2, and the composition starts null.
     */
    public z_2(String text, long selection, int defaults) {
        this(new z0.f_2(text, null, 6), selection, null);
    }

    public z_2(z0.f_2 text, long selection, z0.G_2 composition) {
        this.a = text;
        this.b = selection;
        this.c = composition;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof z_2)) {
            return false;
        }
        z_2 value = (z_2) other;
        // c may be null on either side, hence Objects.equals for it alone.
        return a.equals(value.a) && b == value.b && Objects.equals(c, value.c);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b, c);
    }
}
