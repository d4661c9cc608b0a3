/*
 * Takes a composer and an Integer and unboxes the Integer only as a null check. It forwards the
 * composer, with F.d_2.Q applied to $$changed | 1, to the composable that mode selects, and holds
 * no other arguments.
 */
package app.vpn.ui;

import androidx.compose.runtime.Composer;
import common.ComposeHelpersKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Re-invokes a preview composable with updated change flags. */
public final class ChangeDelegate
implements Function2 {
    public final int mode;
    public final int $$changed;

    /**
     * Parameter order is changed then mode, the reverse of the fields. Any mode other than 0
     * reaches LoadingIndicator, so no mode value is rejected.
     */
    public ChangeDelegate(int changed, int mode) {
        this.mode = mode;
        this.$$changed = changed;
    }

    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        int mode = this.mode;
        Composer composer = (Composer) composerObj;
        ((Integer) changedObj).intValue();
        // Mode 0 repeats ScreenBackground; any other value repeats LoadingIndicator.
        switch (mode) {
            case 0: {
                int changed = F.d_2.Q(this.$$changed | 1);
                ComposeHelpersKt.ScreenBackground(composer, changed);
                Unit unitValue = Unit.INSTANCE;
                return unitValue;
            }
            default: {
                int changed = F.d_2.Q(this.$$changed | 1);
                ComposeHelpersKt.LoadingIndicator(composer, changed);
                Unit unitValue = Unit.INSTANCE;
                return unitValue;
            }
        }
    }
}
