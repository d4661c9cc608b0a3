/*
 * Bridges an asynchronous DNS answer to a suspended coroutine. A non-empty answer with rcode 0
 * resumes it with the addresses. A nonzero rcode, an empty list or a resolver error resumes it
 * with UnknownHostException.
 */
package app.profile

import android.net.DnsResolver
import android.os.Build
import androidx.annotation.RequiresApi
import java.net.InetAddress
import java.net.UnknownHostException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

@RequiresApi(Build.VERSION_CODES.Q)
class DnsAnswerCallback(
    private val continuation: CancellableContinuation<List<InetAddress>>,
) : DnsResolver.Callback<List<InetAddress>> {

    override fun onAnswer(answer: List<InetAddress>, rcode: Int) {
        // Skips delivery once the coroutine is cancelled or already resumed, so a late callback
        // never resumes it a second time.
        if (continuation.isActive) {
            if (rcode == 0 && answer.isNotEmpty()) {
                continuation.resume(answer)
            } else {
                continuation.resumeWithException(UnknownHostException())
            }
        }
    }

    override fun onError(error: DnsResolver.DnsException) {
        if (continuation.isActive) {
            continuation.resumeWithException(UnknownHostException())
        }
    }
}
