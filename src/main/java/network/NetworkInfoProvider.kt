/*
 * Filters the system's current networks down to those with a VPN transport, and reads them afresh
 * on each call.
 */
package network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import platform.connectivityManager

/**
 * Finds the networks health probes run on: the VPN networks, so a probe measures the path through
 * the tunnel. The list is empty while the tunnel's network is not up yet.
 */
class NetworkInfoProvider(private val connectivity: ConnectivityManager) {
    fun vpnNetworks(): List<Network> = connectivity.allNetworks.filter { network ->
        connectivity.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }

    companion object {
        /**
         * Uses the application's ConnectivityManager, so the application must have been created
         * first.
         */
        fun create(): NetworkInfoProvider = NetworkInfoProvider(connectivityManager())
    }
}
