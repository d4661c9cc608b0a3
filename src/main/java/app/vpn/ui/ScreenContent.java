/*
 * Draws one of three fixed items, picked by a variant number carried by three static instances: a
 * text styled with the large title style from Typography, an icon drawn through C.W_2.b, or an
 * empty text. Every branch first applies the same skip test on the changed bits and returns
 * Unit.INSTANCE either way.
 */
package app.vpn.ui;

import C.I0_2;
import androidx.compose.material3.Typography;
import androidx.compose.runtime.Composer;
import C.P0_2;
import app.pelrerix.WebViewDefaults;
import common.ComposeHelpersKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Settings title text, settings icon and an empty text slot. */
public final class ScreenContent
implements Function2 {
    /**
     * Shared instances; ComposableCache wraps variant 0 as settingsTitle, 1 as settingsIconContent
     * and 2 as emptyText.
     */
    public static final ScreenContent titledVariant;
    public static final ScreenContent subtitledVariant;
    public static final ScreenContent emptyVariant;
    public final int variant;

    static {
        // Each static instance is created once at class load, with variants 0, 1 and 2 going to
        // titledVariant, subtitledVariant and emptyVariant.
        ScreenContent disposableEffect = new ScreenContent(0);
        titledVariant = disposableEffect;
        ScreenContent savedStateRegistryOwner = new ScreenContent(1);
        subtitledVariant = savedStateRegistryOwner;
        ScreenContent rootBoundsInWindow = new ScreenContent(2);
        emptyVariant = rootBoundsInWindow;
    }

    /**
     * Any variant other than 0 or 1 reaches the empty-text branch.
     */
    public ScreenContent(int variant) {
        this.variant = variant;
    }

    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        switch (variant) {
            case 0: {
                Composer composer = (Composer) composerObj;
                // When the low two bits of changed equal 2 and getSkipping() returns true, only
                // skipToGroupEnd() runs and nothing is drawn; the other variants repeat this check.
                if ((((Number) changedObj).intValue() & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // The Typography consumed from the composer supplies getTitleLarge() as the
                    // style; the other optional arguments are left as null, 0 or false.
                    I0_2.b("Настройки", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, ((Typography) composer.consume(P0_2.a)).getTitleLarge(), composer, 6, 0, 65534);
                }
                return Unit.INSTANCE;
            }
            case 1: {
                Composer composer = (Composer) composerObj;
                if ((((Number) changedObj).intValue() & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // The same literal used as the variant-0 text is passed alongside
                    // ComposeHelpersKt.settingsIcon(), with WebViewDefaults.primaryTextColor as
                    // the colour.
                    C.W_2.b(ComposeHelpersKt.settingsIcon(), "Настройки", null, WebViewDefaults.primaryTextColor, composer, 48, 4);
                }
                return Unit.INSTANCE;
            }
            default: {
                Composer composer = (Composer) composerObj;
                if ((((Number) changedObj).intValue() & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Same call shape as variant 0, but with an empty string and with null where
                    // variant 0 passes the title style.
                    I0_2.b("", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
