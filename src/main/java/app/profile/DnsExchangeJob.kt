/*
 * Sends one pre-built DNS message through the system resolver and reports the raw reply, or an
 * error, to a libbox exchange context. `execute` suspends until the resolver calls back on an
 * IO-dispatcher thread. A cancel from libbox is also wired in to end the wait.
 */
package app.profile

import android.net.DnsResolver
import android.os.CancellationSignal
import android.system.ErrnoException
import android.system.OsConstants
import io.nekohasekai.libbox.ExchangeContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.suspendCancellableCoroutine
import su.bravavo.android.BravaVoApplication

class DnsExchangeJob(
    private val context: ExchangeContext,
    private val query: ByteArray,
) {

    suspend fun execute() {
        // Every path resumes the continuation at most once: the no-network case, `onAnswer`, the
        // errno branch of `onError`, or the cancel hook.
        suspendCancellableCoroutine<Unit> { continuation ->
            val cancelSignal = CancellationSignal()
            // Cancellation from libbox cancels the pending system query.
            // A cancelled query is never answered, so the cancel also ends the wait.
            context.onCancel { cancelSignal.cancel(); continuation.cancel() }
            val resolver = DnsResolver.getInstance()
            val active = BravaVoApplication.instance.connectivity.activeNetwork
            // Tries the selector with the active network first; if that gives nothing, it asks
            // again with no preferred network.
            val network = NetworkMonitor.chooseNetwork(active)
                ?: NetworkMonitor.chooseNetwork(null)
            if (network == null) {
                // With no usable network the caller gets ENETUNREACH, and the query is never sent.
                context.errnoCode(OsConstants.ENETUNREACH)
                continuation.resume(Unit)
                return@suspendCancellableCoroutine
            }
            // FLAG_NO_RETRY makes a failed attempt come back at once rather than being retried by
            // the resolver.
            resolver.rawQuery(
                network,
                query,
                DnsResolver.FLAG_NO_RETRY,
                Dispatchers.IO.asExecutor(),
                cancelSignal,
                object : DnsResolver.Callback<ByteArray> {
                    override fun onAnswer(answer: ByteArray, rcode: Int) {
                        // Rcode 0 (NOERROR) hands back the reply bytes unchanged. Any other rcode,
                        // for example 3, is passed on as a DNS error code, and the answer bytes
                        // are dropped.
                        if (rcode == 0) {
                            context.rawSuccess(answer)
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
                                // A failure without an errno makes `execute` throw, and the
                                // exception propagates through `runBlocking` to the caller of
                                // `exchange`.
                                continuation.resumeWithException(error)
                            }
                        }
                    }
                },
            )
        }
    }
}
