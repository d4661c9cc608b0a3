/*
 * Resolves a hostname on one specific Network and suspends until addresses arrive. Before Android
 * Q it runs the blocking SystemResolver on the IO dispatcher. From Q on it queries DnsResolver and
 * lets DnsAnswerCallback resume the coroutine with the result or an UnknownHostException.
 */
package app.profile

import android.net.DnsResolver
import android.net.Network
import android.os.Build
import android.os.CancellationSignal
import app.misc.DnsQuery
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class HostResolver(
    private val network: Network,
    private val hostname: String,
) {

    suspend fun resolve(): List<InetAddress> {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            withContext(Dispatchers.IO) {
                SystemResolver(network, hostname).resolve()
            }
        } else {
            suspendCancellableCoroutine { continuation ->
                val signal = CancellationSignal()
                // Cancelling the coroutine cancels the pending DNS query through this signal.
                continuation.invokeOnCancellation { signal.cancel() }
                DnsQuery.query(
                    DnsResolver.getInstance(),
                    network,
                    hostname,
                    signal,
                    DnsAnswerCallback(continuation),
                )
            }
        }
    }
}
