/*
 * Starts the service's tunnel with the given config string.
 */
package app.profile

import su.bravavo.android.vpn.BravaVoService

internal suspend fun startTunnelWithConfig(service: BravaVoService, config: String) {
    service.startTunnel(config)
}
