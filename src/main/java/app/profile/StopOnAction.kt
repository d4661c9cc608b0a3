/*
 * Stops the tunnel with reason "action_stop" and both flags true.
 */
package app.profile

import su.bravavo.android.vpn.BravaVoService

internal suspend fun stopOnAction(service: BravaVoService) {
    service.stopTunnel("action_stop", true, true)
}
