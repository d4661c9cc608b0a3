/*
 * Takes the four paddings as plain dp floats, and the bridge turns them into Dp values; for
 * example, 16f becomes 16.dp.
 */
package androidx.compose.foundation.layout;

import androidx.compose.ui.Modifier;
import app.compose.ComposeBridges;

/** Modifier.padding(start, top, end, bottom) in dp. */
public final class b_2 {
    private b_2() {
    }

    public static Modifier h(Modifier modifier, float start, float top, float end, float bottom) {
        return ComposeBridges.padding(modifier, start, top, end, bottom);
    }
}
