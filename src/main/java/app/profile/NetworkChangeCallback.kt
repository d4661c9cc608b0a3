/*
 * Forwards connectivity events to NetworkMonitor for the given libbox listener. Availability,
 * capability and link-property changes report the affected network, while a loss reports null.
 */
package app.profile

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import io.nekohasekai.libbox.InterfaceUpdateListener
import su.bravavo.android.runtime.NetworkSelector

class NetworkChangeCallback(
    val listener: InterfaceUpdateListener,
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) = NetworkMonitor.notifyInterfaceUpdate(listener, network)

    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities,
    ) = NetworkMonitor.notifyInterfaceUpdate(listener, network)

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) =
        NetworkMonitor.notifyInterfaceUpdate(listener, network)

    override fun onLost(network: Network) {
        // Drops the lost network from NetworkSelector first, then reports that there is no current
        // network by passing null.
        NetworkSelector.forget(network)
        NetworkMonitor.notifyInterfaceUpdate(listener, null)
    }
}
