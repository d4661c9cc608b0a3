/*
 * Resolves a hostname to a newline-separated list of addresses for libbox. It first picks a
 * network the same way the exchange job does. On API 29 and later it queries `DnsResolver`, and
 * `LookupAnswerCallback` reports the answer and resumes the coroutine. Earlier levels use the
 * blocking `Network.getAllByName`.
 */
package app.profile

import android.net.DnsResolver
import android.os.Build
import android.os.CancellationSignal
import android.system.OsConstants
import io.nekohasekai.libbox.ExchangeContext
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.suspendCancellableCoroutine
import su.bravavo.android.BravaVoApplication

class DnsLookupJob(
    private val context: ExchangeContext,
    private val network: String,
    private val domain: String,
) {

    suspend fun execute() {
        val active = BravaVoApplication.instance.connectivity.activeNetwork
        val target = NetworkMonitor.chooseNetwork(active)
            ?: NetworkMonitor.chooseNetwork(null)
        if (target == null) {
            context.errnoCode(OsConstants.ENETUNREACH)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            suspendCancellableCoroutine<Unit> { continuation ->
                val cancelSignal = CancellationSignal()
                // A cancelled query is never answered, so the cancel also ends the wait.
                context.onCancel { cancelSignal.cancel(); continuation.cancel() }
                val callback = LookupAnswerCallback(context, continuation)
                // The address family comes from the last character of `network`. For example,
                // "tcp4" gives an A query and "udp6" gives an AAAA query, while a string such as
                // "ip" matches neither.
                val queryType = when {
                    network.endsWith("4") -> DnsResolver.TYPE_A
                    network.endsWith("6") -> DnsResolver.TYPE_AAAA
                    else -> null
                }
                if (queryType != null) {
                    DnsResolver.getInstance().query(
                        target,
                        domain,
                        queryType,
                        DnsResolver.FLAG_NO_RETRY,
                        Dispatchers.IO.asExecutor(),
                        cancelSignal,
                        callback,
                    )
                } else {
                    // The overload without a query type asks for both A and AAAA records.
                    DnsResolver.getInstance().query(
                        target,
                        domain,
                        DnsResolver.FLAG_NO_RETRY,
                        Dispatchers.IO.asExecutor(),
                        cancelSignal,
                        callback,
                    )
                }
            }
        } else {
            // This branch ignores the family in `network`, cannot be cancelled, and blocks its
            // thread until the lookup finishes.
            val answer = try {
                target.getAllByName(domain)
            } catch (error: UnknownHostException) {
                // NXDOMAIN
                context.errorCode(3)
                return
            }
            // Addresses without a textual form are skipped. An empty result reports success with
            // an empty string.
            context.success(answer.mapNotNull { it.hostAddress }.joinToString("\n"))
        }
    }
}
