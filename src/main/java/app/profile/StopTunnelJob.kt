/*
 * Asks the given service to stop its tunnel, passing "destroy" and two flags.
 */
package app.profile

import su.bravavo.android.vpn.BravaVoService

class StopTunnelJob(private val service: BravaVoService) {
    suspend fun execute() {
        service.stopTunnel("destroy", true, false)
    }
}
