package z0;

/** The range of text under composition (the input method's current word). */
public final class G_2 {
}
