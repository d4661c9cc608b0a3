package app.profile

import su.bravavo.android.vpn.BravaVoService

internal suspend fun startTunnelFromResult(service: BravaVoService, result: Pair<*, *>) {
    // The cast throws ClassCastException when result.second is not a String.
    service.startTunnel(result.second as String)
}
