/*
 * Identity offset mapping: a() and b() return their input unchanged after a range check. a()
 * throws IllegalStateException for an offset inside [0, transformedLength] but above
 * originalLength, and b() does the reverse; other offsets pass. E.g. with lengths 5 and 8, a(7)
 * throws, while a(9) returns 9 and b(7) returns 7.
 */
package ui.text;

public final class TextOffsetMapping implements F0.t_2 {
    public final int originalLength;
    public final int transformedLength;

    public TextOffsetMapping(int originalLength, int transformedLength) {
        this.originalLength = originalLength;
        this.transformedLength = transformedLength;
    }

    @Override
    public final int a(int offset) {
        if (offset >= 0 && offset <= this.transformedLength) {
            if (offset > this.originalLength) throw new IllegalStateException("OffsetMapping.transformedToOriginal returned invalid mapping: " + offset + " -> " + offset + " is not in range of original text [0, " + this.originalLength + "]");
        }
        return offset;
    }

    @Override
    public final int b(int offset) {
        if (offset >= 0 && offset <= this.originalLength) {
            if (offset > this.transformedLength) throw new IllegalStateException("OffsetMapping.originalToTransformed returned invalid mapping: " + offset + " -> " + offset + " is not in range of transformed text [0, " + this.transformedLength + "]");
        }
        return offset;
    }
}
