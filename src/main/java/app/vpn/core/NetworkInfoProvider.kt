package app.vpn.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import diagnostics.DeviceDiagnostics

/**
 * Reads the phone's networks and private DNS setting into a DeviceDiagnostics snapshot for the
 * connection messages.
 */
object NetworkInfoProvider {
    @JvmStatic
    fun snapshot(context: Context): DeviceDiagnostics {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val active = connectivity?.activeNetwork?.let { connectivity.getNetworkCapabilities(it) }
        // Ordinary internet is any network with INTERNET that is not a VPN, so a running tunnel
        // does not hide a lost Wi-Fi or mobile network.
        val hasActiveNetwork = connectivity != null && connectivity.allNetworks.any { network ->
            val capabilities = connectivity.getNetworkCapabilities(network)
            capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
        // The same keys BravaVoService reads; a missing value reads as empty.
        val privateDnsMode = runCatching { Settings.Global.getString(context.contentResolver, "private_dns_mode") }.getOrNull().orEmpty()
        val privateDnsName = runCatching { Settings.Global.getString(context.contentResolver, "private_dns_specifier") }.getOrNull().orEmpty()
        val transports = listOf(
            NetworkCapabilities.TRANSPORT_WIFI to "wifi",
            NetworkCapabilities.TRANSPORT_CELLULAR to "cellular",
            NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
            NetworkCapabilities.TRANSPORT_VPN to "vpn",
        ).filter { active?.hasTransport(it.first) == true }.joinToString(",") { it.second }
        return DeviceDiagnostics(
            hasActiveNetwork = hasActiveNetwork,
            activeNetworkValidated = active?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
            activeNetworkIsVpn = active?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true,
            privateDnsMode = privateDnsMode,
            privateDnsName = privateDnsName,
            transports = transports,
        )
    }
}
