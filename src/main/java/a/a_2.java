/*
 * Gives Java code single static calls for the app's screen parts and for AnimatedContent. Each
 * method passes its arguments, the composer and the changed flags on to one composable function,
 * which then decides on skipping. Parameter order differs from the callee in places, so a caller
 * must follow the order of the method here, not the callee's.
 */
package a;

import androidx.compose.animation.AnimatedContentKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;
import app.bravavo.ConnectionState;
import app.bravavo.DeviceAccess;
import app.bravavo.TrafficSnapshot;
import common.ComposeHelpersKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

/** The composables the compiled Kotlin UI classes call, under their short names. */
public final class a_2 {
    private a_2() {
    }

    /** AnimatedContent(target, modifier, transitionSpec, contentAlignment, label, contentKey, content). */
    public static void a(Object target, Modifier modifier, Function1 transitionSpec, Alignment contentAlignment, String label, Function1 contentKey, Function4 content, Composer composer, int changed, int defaults) {
        // The defaults mask lets the caller leave out transitionSpec, contentAlignment, label or
        // contentKey. contentKey decides whether a new target counts as new content and so runs
        // the transition.
        AnimatedContentKt.AnimatedContent(target, modifier, transitionSpec, contentAlignment, label, contentKey, content, composer, changed, defaults);
    }

    /** The backdrop of the main screen. */
    public static void s(int changed, Composer composer) {
        // changed comes first here but last in the callee; m does the same.
        ComposeHelpersKt.ScreenBackground(composer, changed);
    }

    /** The loading indicator. */
    public static void m(int changed, Composer composer) {
        ComposeHelpersKt.LoadingIndicator(composer, changed);
    }

    /** The header with the settings button. */
    public static void c(Function0 onSettings, Composer composer, int changed) {
        ComposeHelpersKt.ActionRow(onSettings, composer, changed);
    }

    /** The VPN disclosure. */
    public static void v(Function0 onAccept, Composer composer, int changed) {
        ComposeHelpersKt.PermissionPrompt(onAccept, composer, changed);
    }

    /** The link entry form. */
    public static void f(String link, String message, boolean enabled, Function1 onLinkChange, Function0 onSubmit, Composer composer, int changed) {
        ComposeHelpersKt.LinkEntry(link, message, enabled, onLinkChange, onSubmit, composer, changed);
    }

    /** The dashboard. */
    public static void j(ConnectionState state, TrafficSnapshot traffic, DeviceAccess access, String message, boolean busy, Function0 onPower, Modifier modifier, Composer composer, int changed) {
        // The state, traffic, access and message arguments pass through untouched, modifier
        // included, in the callee's own order.
        ComposeHelpersKt.StatusContent(state, traffic, access, message, busy, onPower, modifier, composer, changed);
    }

    /** The power button of the given size in dp. */
    public static void n(ConnectionState state, float size, boolean enabled, Function0 onClick, Composer composer, int changed) {
        helpers.ComposeHelpersKt.webViewContent(state, size, enabled, onClick, composer, changed);
    }
}
