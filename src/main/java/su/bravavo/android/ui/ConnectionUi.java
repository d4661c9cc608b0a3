/*
 * Hosts two native views in Compose: expiry and server each call render with a mode and a size.
 * render picks the matching static factory, wraps the call in a replace group and passes noOp for
 * both remaining function slots. noRipple only forwards its arguments to a foundation helper.
 */
package su.bravavo.android.ui;

import androidx.compose.runtime.Composer;

import androidx.compose.ui.Modifier;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;


import androidx.compose.ui.semantics.Role;

public final class ConnectionUi {
    private static final Function1 expiryFactory = new ConnectionFactory(0);
    private static final Function1 serverFactory = new ConnectionFactory(1);
    private static final Function1 noOp = new ConnectionFactory(2);

    public static void expiry(Composer composer) {
        render(composer, 0, 28);
    }

    public static Modifier noRipple(Modifier textModifier, boolean enabled, Role role, Function0 action) {
        return androidx.compose.foundation.a_2.b(textModifier, null, null, enabled, null, role, action);
    }

    // Embeds the expiry view (i == 0) or the server view as a native view of the given size.
    private static void render(Composer composer, int i, int size) {
        // Adding i to the base key gives the expiry and server calls separate group keys.
        composer.startReplaceGroup(1266758912 + i);
        Function1 function1 = noOp;
        androidx.compose.ui.viewinterop.a_2.a(i == 0 ? expiryFactory : serverFactory,
                androidx.compose.foundation.layout.c_2.b(androidx.compose.foundation.layout.c_2.a, size), null,
                function1, function1, composer, 0);
        composer.endReplaceGroup();
    }

    public static void server(Composer composer) {
        render(composer, 1, 64);
    }
}
