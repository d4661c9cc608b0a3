package ui.text;

/**
 * Identity mapping in both directions. In-range offsets pass through the O_2 checks with both
 * lengths; out-of-range offsets skip the checks and are returned as given.
 */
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
            ui.text.O_2.u(offset, this.originalLength, offset);
        }
        return offset;
    }

    @Override
    public final int b(int offset) {
        if (offset >= 0 && offset <= this.originalLength) {
            ui.text.O_2.t(offset, this.transformedLength, offset);
        }
        return offset;
    }
}
