package app.scroll

import S1.A
import S1.y_2
import f2.k_2
import q0.a0_2

class BringIntoViewLaunchJob(
    private val manager: BringIntoViewModifierNode,
    private val coordinates: a0_2?,
    private val rectProvider: (() -> Any?)?,
    private val request: k_2,
) : suspend (y_2) -> Any? {
    override suspend fun invoke(scope: y_2): Any? {
        // Both jobs start through A.s on the same scope. Only the fallback job's result is
        // returned.
        A.s(scope, null, null, BringIntoViewRequestJob(manager, coordinates, rectProvider), 3)
        return A.s(scope, null, null, BringIntoViewFallbackJob(manager, request), 3)
    }
}
