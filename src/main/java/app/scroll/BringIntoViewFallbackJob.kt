/*
 * Coroutine body that, only while the modifier node is attached, asks the nearest bring-into-view
 * parent, or a default one built from the node, to show the node's coordinates for the given
 * request.
 */
package app.scroll

import kotlinx.coroutines.CoroutineScope as y_2
import f2.k_2

class BringIntoViewFallbackJob(
    private val manager: BringIntoViewModifierNode,
    private val request: k_2,
) : suspend (y_2) -> Unit {
    override suspend fun invoke(scope: y_2) {
        val manager = this.manager
        if (!manager.isAttached) return
        val element = if (!manager.isAttached) null else
            q0.f_2.i(manager, BringIntoViewModifierNode.Key) as BringIntoViewParent?
                ?: DefaultBringIntoViewParent(manager)
        element?.bringChildIntoView(q0.f_2.r(manager), request)
    }
}
