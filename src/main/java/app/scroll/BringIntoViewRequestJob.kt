/*
 * Computes the child's rect and, unless it is null or E0 declines it, suspends until the rect's
 * queued request is resumed or cancelled. Each new request is placed in the requester's queue
 * after the newest request whose rect contains it, or at the front when none does. After
 * insertion, F0 is started if the A_2 flag is unset.
 */
package app.scroll

import kotlinx.coroutines.CoroutineScope as y_2
import java.util.concurrent.CancellationException
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import q0.a0_2

class BringIntoViewRequestJob(
    private val manager: BringIntoViewModifierNode,
    private val coordinates: a0_2?,
    private val rectProvider: (() -> Any?)?,
) : suspend (y_2) -> Unit {
    override suspend fun invoke(scope: y_2) {
        val r = manager.requester
        val rectSource = ChildRectProvider(manager, coordinates, rectProvider)
        val d = rectSource.invoke() as X.d_2?
        if (d == null || r.E0(d, r.z)) {
            return
        }
        suspendCancellableCoroutine<Unit> { continuation ->
            val request = p.h_2(rectSource, continuation)
            val queue = r.v
            // The rect is read again inside the suspension. If it has become null, the coroutine
            // resumes at once without queuing anything.
            val rect = rectSource.invoke() as X.d_2?
            if (rect == null) {
                continuation.resume(Unit)
            } else {
                continuation.invokeOnCancellation(C.l0_2(queue, 23, request))
                val requests = queue.a
                var index = M1.d_2(0, requests.g - 1, 1).f
                // Insert after the newest queued request whose rect contains this one.
                run enqueue@{
                    if (index >= 0) {
                        while (true) {
                            val otherRect = (requests.e[index] as p.h_2).a_3.invoke() as X.d_2?
                            if (otherRect != null) {
                                // Containment is tested by intersection. For rect (10,10,20,20)
                                // inside (0,0,100,100), the intersection equals rect, so the new
                                // request goes right after that entry.
                                val intersection = rect.intersect(otherRect)
                                if (intersection == rect) {
                                    requests.a(index + 1, request)
                                    return@enqueue
                                }
                                if (intersection != otherRect) {
                                    val cause = CancellationException("bringIntoView call interrupted by a newer, non-overlapping call")
                                    var i = requests.g - 1
                                    if (i <= index) {
                                        while (true) {
                                            (requests.e[index] as p.h_2).b.cancel(cause)
                                            if (i == index) {
                                                break
                                            }
                                            i++
                                        }
                                    }
                                }
                            }
                            // The scan runs from the newest entry down to index 0 and stops after
                            // checking the oldest.
                            if (index == 0) {
                                break
                            }
                            index--
                        }
                    }
                    // No queued rect contains this one, so it goes to the front of the queue.
                    requests.a(0, request)
                }
                if (!r.A_2) {
                    r.F0()
                }
            }
        }
    }
}
