package offset;

import androidx.compose.ui.geometry.OffsetKt;

/** Compose offsets packed into a long. */
public final class Offset {
    private Offset() {
    }

    /** The offset (x, y) packed as Compose packs it. */
    public static long pack(float x, float y) {
        return OffsetKt.Offset(x, y);
    }
}
