package app.vpn.ui

import androidx.compose.runtime.Composer
import app.bravavo.ConnectionState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.unit.Dp

/**
 * Chooses a square size from the box constraints and hands it to the power button.
 */
class ConstraintAwareBox(
    @JvmField val connection: ConnectionState,
    @JvmField val enabled: Boolean,
    @JvmField val onClick: () -> Any?
) : (Any?, Any?, Any?) -> Any? {
    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        val boxScope = scope as BoxWithConstraintsScope
        val composerA = composer as Composer
        val changedA = (changed as Number).toInt()
        // When the scope's change bits are unset, they are derived from the scope: 4 if it differs
        // from the stored one, 2 if not.
        val dirty = if ((changedA and 6) == 0) changedA or (if (composerA.changed(boxScope)) 4 else 2) else changedA
        if ((dirty and 19) == 18 && composerA.skipping) {
            composerA.skipToGroupEnd()
        } else {
            // The scope gives the bounds in dp; an unbounded side is Dp.Infinity.
            val maxWidth = boxScope.maxWidth
            var maxHeight = boxScope.maxHeight
            val maxCardWidth = Dp(340.0f)
            // Smallest of the available width, the available height and 340
            if (maxHeight.compareTo(maxCardWidth) > 0) {
                maxHeight = maxCardWidth
            }
            // Example: width 300 and height 500 cap height to 340, so the size is 300.
            val size = if (maxWidth.compareTo(maxHeight) > 0) maxHeight else maxWidth
            a.a_2.n(
                connection,
                size.value,
                enabled,
                onClick,
                composerA,
                0
            )
        }
        return Unit
    }
}
