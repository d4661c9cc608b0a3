/*
 * Tracks and chooses the underlying physical network the VPN service should use. Network choice is
 * delegated to `NetworkSelector`. `notifyInterfaceUpdate` records the latest network with the
 * selector and then tells libbox the chosen interface's name and index. Callbacks are stored per
 * service, and `unregisterCallback` removes one and resets the selector state.
 */
package app.profile

import android.annotation.SuppressLint
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface
import su.bravavo.android.BravaVoApplication
import su.bravavo.android.runtime.NetworkSelector
import su.bravavo.android.vpn.BravaVoService

@SuppressLint("MissingPermission")
object NetworkMonitor {

    /**
     * Holds at most one callback per service. The map is not synchronized, so it relies on its
     * callers to serialize access.
     */
    val callbacks = mutableMapOf<BravaVoService, ConnectivityManager.NetworkCallback>()

    /**
     * Handler the network callbacks run on: the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Matches only unrestricted, internet-capable networks that are not VPNs, which keeps the
     * tunnel from choosing itself.
     */
    fun createNetworkRequest(): NetworkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .build()

    /**
     * A network is rejected if it has no capabilities, uses VPN transport, lacks the internet
     * capability, or has no interface name.
     */
    fun isUsableNetwork(network: Network): Boolean {
        val capabilities = BravaVoApplication.instance.connectivity.getNetworkCapabilities(network)
            ?: return false
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false

        val interfaceName = BravaVoApplication.instance.connectivity
            .getLinkProperties(network)
            ?.interfaceName
        if (interfaceName.isNullOrBlank()) return false

        // The network counts only while its interface is still present on the device.
        return runCatching {
            NetworkInterface.getByName(interfaceName)
        }.getOrNull() != null
    }

    fun notifyInterfaceUpdate(service: InterfaceUpdateListener, network: Network?) {
        // The network is remembered before choosing, so the selector can take it into account in
        // the choice on the next line.
        NetworkSelector.remember(BravaVoApplication.instance.connectivity, network)
        val chosen = chooseNetwork(network)
        val interfaceName = chosen?.let {
            BravaVoApplication.instance.connectivity.getLinkProperties(it)?.interfaceName
        }
        if (interfaceName.isNullOrBlank()) {
            // With no chosen network or no interface name, libbox receives an empty name and index
            // -1.
            service.updateDefaultInterface("", -1, false, false)
            return
        }

        val interfaceIndex = runCatching {
            // Index -1 is sent when the interface has vanished or the lookup throws.
            NetworkInterface.getByName(interfaceName)?.index ?: -1
        }.getOrDefault(-1)
        service.updateDefaultInterface(interfaceName, interfaceIndex, false, false)
    }

    fun chooseNetwork(lockedNetwork: Network?): Network? =
        NetworkSelector.choose(BravaVoApplication.instance.connectivity, lockedNetwork)

    // Picks the first usable network among the locked, the active and all known networks.
    private fun dLegacy(lockedNetwork: Network?): Network? {
        val candidates = buildList {
            lockedNetwork?.let { add(it) }
            BravaVoApplication.instance.connectivity.activeNetwork?.let { add(it) }
            addAll(BravaVoApplication.instance.connectivity.allNetworks)
        }
        // The locked network wins over the active one, which wins over the rest. The same network
        // may appear more than once, but only the first usable one is returned.
        return candidates.firstOrNull(::isUsableNetwork)
    }

    fun unregisterCallback(service: BravaVoService) {
        // Nothing happens, and the selector is left as it is, for a service that never registered
        // a callback.
        val callback = callbacks.remove(service) ?: return
        NetworkSelector.clear()
        // Errors from unregistering, for example a callback the system no longer knows, are
        // swallowed.
        runCatching {
            BravaVoApplication.instance.connectivity.unregisterNetworkCallback(callback)
        }
    }
}
