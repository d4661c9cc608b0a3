/*
 * Adapts a `DnsResolver` address-lookup callback to libbox. It writes the outcome to the exchange
 * context and then resumes the waiting coroutine.
 */
package app.profile

import android.net.DnsResolver
import android.system.ErrnoException
import io.nekohasekai.libbox.ExchangeContext
import java.net.InetAddress
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class LookupAnswerCallback(
    private val context: ExchangeContext,
    private val continuation: Continuation<Unit>,
) : DnsResolver.Callback<Collection<InetAddress>> {

    override fun onAnswer(answer: Collection<InetAddress>, rcode: Int) {
        if (rcode == 0) {
            val addresses = answer.mapNotNull { it.hostAddress }
            context.success(addresses.joinToString("\n"))
        } else {
            context.errorCode(rcode)
        }
        continuation.resume(Unit)
    }

    override fun onError(error: DnsResolver.DnsException) {
        when (val cause = error.cause) {
            is ErrnoException -> {
                context.errnoCode(cause.errno)
                continuation.resume(Unit)
            }

            else -> {
                // Non-errno failures are rethrown from the suspended `execute` call rather than
                // reported through the context.
                continuation.resumeWithException(error)
            }
        }
    }
}
