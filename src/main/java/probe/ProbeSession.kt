/*
 * Runs one probe round: it reads the current VPN networks, tries an HTTPS probe on each in order,
 * and reports the first success with its latency. A network whose probe throws IOException is
 * skipped. Other exceptions, cancellation among them, propagate to the caller.
 */
package probe

import app.profile.HttpsProbeCoroutine
import app.profile.ProbeResult
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import network.NetworkInfoProvider

/**
 * One round of health probes: the HTTPS race of HttpsProbeCoroutine over each VPN network until
 * one answers. Phase "tun" means there is no VPN network yet, which HealthPolicy treats as
 * startup; "https" is a probe that ran.
 */
class ProbeSession(private val provider: NetworkInfoProvider) {
    suspend fun runProbes(): ProbeResult {
        val networks = provider.vpnNetworks()
        if (networks.isEmpty()) return ProbeResult(false, "tun", -1L)
        for (network in networks) {
            // RaceProbe picks its hosts itself; the host passed here only names the first one.
            @Suppress("UNCHECKED_CAST")
            val probe = HttpsProbeCoroutine(network, "www.gstatic.com", this, null) as suspend CoroutineScope.() -> Long
            val latency = try {
                // coroutineScope runs the probe in a child scope and waits for all of its children
                // before it returns the Long latency.
                coroutineScope(probe)
            } catch (e: IOException) {
                continue
            }
            return ProbeResult(true, "https", latency)
        }
        // Reached only when every network failed. For example, two VPN networks that both throw
        // IOException give a failed "https" result with latency -1.
        return ProbeResult(false, "https", -1L)
    }
}
