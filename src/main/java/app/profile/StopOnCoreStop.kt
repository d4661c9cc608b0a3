/*
 * Stops the tunnel with reason "core_stop" and both flags true.
 */
package app.profile

import su.bravavo.android.vpn.BravaVoService

internal suspend fun stopOnCoreStop(service: BravaVoService) {
    service.stopTunnel("core_stop", true, true)
}
