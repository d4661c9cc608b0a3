/*
 * Static modifier helpers used where Java code builds layout nodes.
 */
package R;

import androidx.compose.foundation.layout.WindowInsetsPadding_androidKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.ComposedModifierKt;
import androidx.compose.ui.Modifier;

/** Modifier helpers: d materializes a modifier for a node, b pads it by the window insets. */
public final class a_2 {
    private a_2() {
    }

    /**
     * Resolves composed modifier factories against the current composer, so the result can be set
     * on a layout node.
     */
    public static Modifier d(Composer composer, Modifier modifier) {
        return ComposedModifierKt.materializeModifier(composer, modifier);
    }

    /** Pads the content clear of the system bars and cutouts (the insets kind is not used). */
    public static Modifier b(Modifier modifier, r.X_2 insets) {
        return WindowInsetsPadding_androidKt.safeDrawingPadding(modifier);
    }
}
