/*
 * Lets Java code remember a scroll state that starts at position 0 and apply it as an enabled,
 * non-reversed vertical scroll with the default fling behaviour.
 */
package i0;

import androidx.compose.foundation.ScrollKt;
import androidx.compose.foundation.ScrollState;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

/** rememberScrollState() and Modifier.verticalScroll(state). */
public final class c_2 {
    private c_2() {
    }

    public static ScrollState M(Composer composer) {
        return ScrollKt.rememberScrollState(0, composer, 0, 1);
    }

    public static Modifier Q(Modifier modifier, ScrollState state) {
        return ScrollKt.verticalScroll(modifier, state, true, null, false);
    }
}
