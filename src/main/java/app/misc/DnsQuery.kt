package app.misc

import android.net.DnsResolver
import android.net.Network
import android.os.Build
import android.os.CancellationSignal
import androidx.annotation.RequiresApi
import app.profile.DirectExecutor
import java.net.InetAddress

/**
 * An address lookup on one network through Android's DnsResolver. The answer is delivered on the
 * resolver's thread.
 */
@RequiresApi(Build.VERSION_CODES.Q)
object DnsQuery {
    fun query(
        resolver: DnsResolver,
        network: Network,
        hostname: String,
        signal: CancellationSignal,
        callback: DnsResolver.Callback<List<InetAddress>>,
    ) = resolver.query(network, hostname, DnsResolver.FLAG_EMPTY, DirectExecutor.INSTANCE, signal, callback)
}
