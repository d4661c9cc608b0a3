/*
 * While holding tunnelMutex, starts the tunnel with the active config, and does nothing when no
 * config is set.
 */
package app.profile

import kotlinx.coroutines.sync.withLock
import su.bravavo.android.vpn.BravaVoService

internal suspend fun startTunnelLocked(service: BravaVoService) {
    service.tunnelMutex.withLock {
        val config = service.activeConfigJson ?: return
        service.startTunnelLocked(config)
    }
}
