package z0;

/** The range of text under composition (the input method's current word). */
public final class G_2 {
    public final long range;

    public G_2(long range) {
        this.range = range;
    }
}
