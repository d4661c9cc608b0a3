/*
 * Blocking lookup of every address for a hostname through the given Network's resolver.
 */
package app.profile

import android.net.Network
import java.net.InetAddress

class SystemResolver(
    private val network: Network,
    private val hostname: String,
) {

    fun resolve(): List<InetAddress> {
        return network.getAllByName(hostname).toList()
    }
}
