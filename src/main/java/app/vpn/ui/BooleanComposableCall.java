/*
 * Calls SwitchContent again with the captured $checked value and the composer it receives, passing
 * $$changed with bit 0 set through F.d_2.Q.
 */
package app.vpn.ui;

import androidx.compose.runtime.Composer;
import common.ComposeHelpersKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class BooleanComposableCall
implements Function2 {
    public final boolean $checked;
    public final int $$changed;

    /**
     * Parameters arrive as changed then checked, the reverse of the field order.
     */
    public BooleanComposableCall(int changed, boolean checked) {
        this.$checked = checked;
        this.$$changed = changed;
    }

    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        Composer composer = (Composer) composerObj;
        ((Integer) changedObj).intValue();
        int iUpdateChangedFlags = F.d_2.Q(this.$$changed | 1);
        ComposeHelpersKt.SwitchContent(this.$checked, composer, iUpdateChangedFlags);
        return Unit.INSTANCE;
    }
}
