/*
 * The two shared modifiers fill the whole fraction 1f and are built once for all callers. height
 * and width take dp as floats. j always starts from an empty Modifier, so its result must be
 * combined with then to join an existing chain.
 */
package androidx.compose.foundation.layout;

import androidx.compose.ui.Modifier;
import app.compose.ComposeBridges;

/** Size modifiers: a fillMaxWidth(), b fillMaxSize(), b(m, h) height, j(w) width, in dp. */
public final class c_2 {
    public static final Modifier a = SizeKt.fillMaxWidth(Modifier.Companion, 1f);
    public static final Modifier b = SizeKt.fillMaxSize(Modifier.Companion, 1f);

    private c_2() {
    }

    public static Modifier b(Modifier modifier, float height) {
        return ComposeBridges.height(modifier, height);
    }

    public static Modifier j(float width) {
        return ComposeBridges.width(Modifier.Companion, width);
    }
}
