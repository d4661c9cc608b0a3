/*
 * Starts two sibling coroutines in the given scope. The first queues the child rect with the
 * node's requester, and the second forwards the request to a parent. The Job of the second is
 * returned.
 */
package app.scroll

import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope as y_2
import f2.k_2
import q0.a0_2

class BringIntoViewLaunchJob(
    private val manager: BringIntoViewModifierNode,
    private val coordinates: a0_2?,
    private val rectProvider: (() -> Any?)?,
    private val request: k_2,
) : suspend (y_2) -> Any? {
    override suspend fun invoke(scope: y_2): Any? {
        scope.launch(block = BringIntoViewRequestJob(manager, coordinates, rectProvider))
        return scope.launch(block = BringIntoViewFallbackJob(manager, request))
    }
}
