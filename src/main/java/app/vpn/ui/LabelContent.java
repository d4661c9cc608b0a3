/*
 * Holds every argument of LabelText and, when invoked with a composer, calls LabelText again with
 * them in the same order, passing $$changed with bit 0 set through F.d_2.Q. The second invoke
 * argument is only null-checked.
 */
package app.vpn.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;
import common.ComposeHelpersKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class LabelContent
implements Function2 {
    public final String $text;
    public final long $color;
    public final long $hint;
    public final ImageVector $textAppearance;
    public final Modifier $modifier;
    public final int $$changed;

    /**
     * The two long values are stored and forwarded unchanged; nothing here reads or converts them.
     */
    public LabelContent(String text, long color, long hint, ImageVector textAppearance, Modifier modifier, int changed) {
        this.$text = text;
        this.$color = color;
        this.$hint = hint;
        this.$textAppearance = textAppearance;
        this.$modifier = modifier;
        this.$$changed = changed;
    }

    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        Composer composer = (Composer) composerObj;
        ((Integer) changedObj).getClass();
        int iUpdateChangedFlags = F.d_2.Q(this.$$changed | 1);
        ComposeHelpersKt.LabelText(this.$text, this.$color, this.$hint, this.$textAppearance, this.$modifier, composer, iUpdateChangedFlags);
        return Unit.INSTANCE;
    }
}
