/*
 * Replays one call of ComposeHelpersKt.webViewContent with the connection state, stroke width,
 * critical flag, content callback and change flags captured at construction, taking the composer
 * from its first argument and returning Unit.
 */
package app.pelrerix;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import helpers.ComposeHelpersKt;

import app.bravavo.ConnectionState;

import kotlin.Unit;

public final class WebViewContentLambda implements Function2 {
    public final ConnectionState $state;
    public final float $strokeWidth;
    public final boolean $syncCritical;
    public final Function0 $content;
    public final int $$changed;

    public WebViewContentLambda(ConnectionState state, float strokeWidth, boolean critical, Function0 content, int changed) {
        this.$state = state;
        this.$strokeWidth = strokeWidth;
        this.$syncCritical = critical;
        this.$content = content;
        this.$$changed = changed;
    }

    @Override
    public final Object invoke(Object $composer, Object i) {
        ((Integer) i).intValue();
        // The int argument is not used; the stored flags get their low bit set and pass through
        // updateChangedFlags before the call.
        ComposeHelpersKt.webViewContent(this.$state, this.$strokeWidth, this.$syncCritical, this.$content, (Composer) $composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
        return Unit.INSTANCE;
    }
}
