/*
 * An immutable rectangle of four float edges with value equality; translate and intersect each
 * return a new Bounds, and Zero is one shared empty rectangle at the origin.
 */
package geometry;

/**
 * A rectangle given by its edges. Offsets are Compose offsets packed into a long: x in the high
 * 32 bits, y in the low 32 bits, each a float's bits.
 */
public final class Bounds {
    public static final Bounds Zero = new Bounds(0f, 0f, 0f, 0f);
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    public Bounds(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** This rectangle moved by the packed offset. */
    public Bounds translate(long offset) {
        // The shift and int cast keep only the high word, so x's bits come back whatever the low
        // word holds; the plain cast below keeps only y's word.
        float x = Float.intBitsToFloat((int) (offset >> 32));
        float y = Float.intBitsToFloat((int) offset);
        return new Bounds(left + x, top + y, right + x, bottom + y);
    }

    /** The part this rectangle shares with other (empty rectangles come out inverted). */
    public Bounds intersect(Bounds other) {
        // Takes the larger left and top and the smaller right and bottom: (0,0,10,10) with
        // (5,5,20,20) gives (5,5,10,10), while (0,0,1,1) with (2,2,3,3) gives (2,2,1,1).
        return new Bounds(Math.max(left, other.left), Math.max(top, other.top), Math.min(right, other.right), Math.min(bottom, other.bottom));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Bounds)) {
            return false;
        }
        Bounds b = (Bounds) other;
        // Float.compare counts NaN equal to NaN and tells 0.0 from -0.0, which matches the float
        // hashing in hashCode.
        return Float.compare(left, b.left) == 0 && Float.compare(top, b.top) == 0 && Float.compare(right, b.right) == 0 && Float.compare(bottom, b.bottom) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new float[] {left, top, right, bottom});
    }

    @Override
    public String toString() {
        return "Bounds(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }
}
