/*
 * Exposes material3's LocalContentColor as the static field a, so Java callers can read or provide
 * the current content colour.
 */
package C;

import androidx.compose.material3.ContentColorKt;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.ui.graphics.Color;

/** LocalContentColor. */
public final class N_2 {
    public static final ProvidableCompositionLocal<Color> a = ContentColorKt.getLocalContentColor();

    private N_2() {
    }
}
