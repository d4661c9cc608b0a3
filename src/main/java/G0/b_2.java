/*
 * Has no fields, so every default use shares the single instance g.
 */
package G0;

/** Platform input-method options; g is the default. */
public final class b_2 {
    public static final b_2 g = new b_2();
}
