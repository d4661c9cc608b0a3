/*
 * Runs with the cancellation cause but never reads it. It casts queue to RequestQueue on every
 * call, so queue must be one.
 */
package C

import relocation.RequestQueue

/**
 * The cancellation handler of a queued bring-into-view request (kind 23, the only kind used): drops
 * [request] from [queue].
 */
class l0_2(private val queue: Any?, kind: Int, private val request: Any?) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        (queue as RequestQueue).a.n(request)
    }
}
