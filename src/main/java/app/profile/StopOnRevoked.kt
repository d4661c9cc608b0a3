/*
 * Stops the tunnel with reason "revoked" and both flags true.
 */
package app.profile

import su.bravavo.android.vpn.BravaVoService

internal suspend fun stopOnRevoked(service: BravaVoService) {
    service.stopTunnel("revoked", true, true)
}
