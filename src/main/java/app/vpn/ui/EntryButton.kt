/*
 * Row content for the add button. It forwards only the checking flag, the key string and the
 * shared label from ComposableCache, and reads no other input, so the label follows checking
 * alone.
 */
package app.vpn.ui

import androidx.compose.runtime.Composer
import androidx.compose.foundation.layout.RowScope

/**
 * The add button's label, animated between idle and checking under the "entry-button" label.
 */
class EntryButton(@JvmField val checking: Boolean) : (Any?, Any?, Any?) -> Any? {
    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        scope as RowScope
        val composerA = composer as Composer
        val changedA = (changed as Number).toInt()
        // A pass is skipped only when the changed flags match the tested pattern and the composer
        // is skipping; otherwise the call is emitted again.
        if ((changedA and 17) == 16 && composerA.skipping) {
            composerA.skipToGroupEnd()
        } else {
            a.a_2.a(
                checking,
                null,
                null,
                null,
                "entry-button",
                null,
                ComposableCache.addButtonLabel,
                composerA,
                1597440,
                46
            )
        }
        return Unit
    }
}
