/*
 * Static only; the private constructor blocks instances. Long.hashCode folds value's two halves
 * together, and int overflow wraps.
 */
package hashing;

/**
 * One step of a data-class hash over long fields.
 */
public final class Hashing {
    private Hashing() {
    }

    /**
     * Adds the hash of value to acc and multiplies by multiplier, as the next field of a
     * data-class hash expects.
     */
    public static int combine(int acc, int multiplier, long value) {
        return (acc + Long.hashCode(value)) * multiplier;
    }
}
