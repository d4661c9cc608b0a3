/*
 * Forwards to AndroidView with a zero defaults mask. The caller must therefore supply the modifier
 * and all four callbacks itself.
 */
package androidx.compose.ui.viewinterop;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import kotlin.jvm.functions.Function1;

/** AndroidView(factory, modifier, onReset, onRelease, update). */
public final class a_2 {
    private a_2() {
    }

    public static void a(Function1 factory, Modifier modifier, Function1 onReset, Function1 onRelease, Function1 update, Composer composer, int changed) {
        AndroidView_androidKt.AndroidView(factory, modifier, onReset, onRelease, update, composer, changed, 0);
    }
}
