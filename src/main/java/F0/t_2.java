/*
 * Implementers write only a and b, and the two default methods route OffsetMapping calls to them.
 * Any t_2 can therefore be used directly wherever Compose expects an OffsetMapping.
 */
package F0;

import androidx.compose.ui.text.input.OffsetMapping;

/**
 * {@link OffsetMapping} under the short names its implementers use: a maps a transformed offset
 * back to the original text, b maps an original offset into the transformed text.
 */
public interface t_2 extends OffsetMapping {
    int a(int offset);

    int b(int offset);

    @Override
    default int transformedToOriginal(int offset) {
        return a(offset);
    }

    @Override
    default int originalToTransformed(int offset) {
        return b(offset);
    }
}
