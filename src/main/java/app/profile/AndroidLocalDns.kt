/*
 * Provides libbox with DNS resolution through the Android system resolver. `raw` and `exchange`
 * advertise and serve whole DNS messages only on API 29 and later, while `lookup` is available on
 * every level. Each call blocks its caller until the matching job has reported a result to the
 * context.
 */
package app.profile

import android.os.Build
import android.system.OsConstants
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.LocalDNSTransport
import kotlinx.coroutines.runBlocking

object AndroidLocalDns : LocalDNSTransport {

    /**
     * True only from API 29, the level that introduced `DnsResolver`, whose raw query `exchange`
     * depends on.
     */
    override fun raw(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    override fun exchange(ctx: ExchangeContext, message: ByteArray) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ctx.errnoCode(OsConstants.EOPNOTSUPP)
            return
        }
        // `runBlocking` holds the libbox calling thread until the job resumes, so the result is
        // always set before `exchange` returns.
        runBlocking {
            DnsExchangeJob(ctx, message).execute()
        }
    }

    override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
        runBlocking {
            DnsLookupJob(ctx, network, domain).execute()
        }
    }
}
