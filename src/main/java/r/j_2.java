package r;

import androidx.compose.foundation.layout.Arrangement;

/** Arrangement.Top. */
public final class j_2 {
    public static final Arrangement.Vertical c = Arrangement.INSTANCE.getTop();

    private j_2() {
    }
}
