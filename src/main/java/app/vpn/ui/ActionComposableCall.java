/*
 * Replays one of four composables with the composer it is invoked with. The stored mode picks the
 * target, and $dispatcher is handed over as its only argument. $$changed, with its lowest bit set,
 * goes through F.d_2.Q before being passed on. Each branch returns Unit.INSTANCE.
 */
package app.vpn.ui;

import androidx.compose.runtime.Composer;
import app.pelrerix.WebViewDefaults;
import common.ComposeHelpersKt;
import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Mode 0 goes to PermissionPrompt, 1 to CancelReplaceButton, 2 to ActionRow, and any other value to
 * ThemedContent.
 */
public final class ActionComposableCall
implements Function2 {
    public final int mode;
    public final Function $dispatcher;
    public final int $$changed;

    /**
     * Parameter order is dispatcher, changed, mode, which differs from the field order.
     */
    public ActionComposableCall(Function dispatcher, int changed, int mode) {
        this.mode = mode;
        this.$dispatcher = dispatcher;
        this.$$changed = changed;
    }

    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        int mode = this.mode;
        Composer composer = (Composer) composerObj;
        Integer num = (Integer) changedObj;
        switch (mode) {
            case 0: {
                // The unboxed value is discarded; the call only dereferences changedObj, so a null
                // argument throws NullPointerException. The default branch does the same with
                // getClass().
                num.intValue();
                // Setting bit 0 first means a stored value of 6 reaches F.d_2.Q as 7, while an odd
                // value passes unchanged.
                int iUpdateChangedFlags = F.d_2.Q(this.$$changed | 1);
                ComposeHelpersKt.PermissionPrompt((Function0) this.$dispatcher, composer, iUpdateChangedFlags);
                return Unit.INSTANCE;
            }
            case 1: {
                num.intValue();
                int iUpdateChangedFlags = F.d_2.Q(this.$$changed | 1);
                ComposeHelpersKt.CancelReplaceButton((Function0) this.$dispatcher, composer, iUpdateChangedFlags);
                return Unit.INSTANCE;
            }
            case 2: {
                num.intValue();
                int iUpdateChangedFlags = F.d_2.Q(this.$$changed | 1);
                ComposeHelpersKt.ActionRow((Function0) this.$dispatcher, composer, iUpdateChangedFlags);
                return Unit.INSTANCE;
            }
            default: {
                num.getClass();
                int iUpdateChangedFlags = F.d_2.Q(this.$$changed | 1);
                // Only this branch casts $dispatcher to N.b_2; modes 0 to 2 cast it to Function0,
                // so a mismatched mode and dispatcher throw ClassCastException.
                WebViewDefaults.ThemedContent(
                        (N.b_2) this.$dispatcher,
                        composer,
                        iUpdateChangedFlags);
                return Unit.INSTANCE;
            }
        }
    }
}
