/*
 * Forwards an Icon call to the ComposeBridges icon function, with tint as a packed colour long.
 * When the defaults bit for tint is set, the bridge uses the current LocalContentColor.
 */
package C;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;
import app.compose.ComposeBridges;

/** material3 Icon with its defaults mask. */
public final class W_2 {
    private W_2() {
    }

    public static void b(ImageVector imageVector, String contentDescription, Modifier modifier, long tint, Composer composer, int changed, int defaults) {
        ComposeBridges.icon(imageVector, contentDescription, modifier, tint, composer, changed, defaults);
    }
}
