package R;

import androidx.compose.ui.Alignment;

/** Alignments: e TopCenter, p Start, q CenterHorizontally. */
public final class b_2 {
    public static final Alignment e = Alignment.Companion.getTopCenter();
    public static final Alignment.Horizontal p = Alignment.Companion.getStart();
    public static final Alignment.Horizontal q = Alignment.Companion.getCenterHorizontally();

    private b_2() {
    }
}
