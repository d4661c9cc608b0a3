/*
 * Lays out the content of an outlined button row: the icon in contentColor, a fixed gap, then the
 * label text weighted to fill the remaining width with a fixed text alignment. The label color is
 * contentColor when useContentColor is true. Otherwise it is a dimmed copy of a color read from a
 * composition local, so the icon and the label can differ in color.
 */
@file:OptIn(InternalComposeApi::class)

package app.vpn.ui

import C.I0_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.ui.Modifier
import Y.a
import Y.b
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.graphics.vector.ImageVector

class OutlinedActionButton(
    @JvmField val icon: ImageVector,
    @JvmField val contentColor: Long,
    @JvmField val useContentColor: Boolean,
    @JvmField val label: String
) : (Any?, Any?, Any?) -> Any? {
    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        val rowScope = scope as RowScope
        val composerA = composer as Composer
        val changedA = (changed as Number).toInt()
        // When the low changed bits are unset, the composer is asked whether the row scope
        // changed, and the answer is merged into dirty, which the skip test below reads.
        val dirty = if ((changedA and 6) == 0) changedA or (if (composerA.changed(rowScope)) 4 else 2) else changedA
        if ((dirty and 19) == 18 && composerA.skipping) {
            composerA.skipToGroupEnd()
        } else {
            C.W_2.b(icon, null, null, contentColor, composerA, 48, 4)
            r.c_2.b(composerA, androidx.compose.foundation.layout.c_2.j(10f))
            composerA.startReplaceGroup(1829811826)
            // Dimmed local content color when the given color is not used
            val e0 = if (useContentColor) contentColor else Y.s_2.b(0.45f, (composerA.consume(C.N_2.a) as Y.s_2).a)
            composerA.endReplaceGroup()
            // The label gets the row scope's weight(1f) modifier.
            val c0 = with(rowScope) { Modifier.weight(1f) }
            val textAlign = K0.i_2(5)
            I0_2.b(
                label, c0, e0, 0L, null, null, null, 0L, null, textAlign, 0L, 0, false, 0, 0, null, null,
                composerA, 0, 0, 130552
            )
        }
        return Unit
    }
}
