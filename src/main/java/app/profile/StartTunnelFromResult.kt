package app.profile

import su.bravavo.android.vpn.BravaVoService

internal suspend fun startTunnelFromResult(service: BravaVoService, result: u1.j_2<*, *>) {
    // The cast throws ClassCastException when result.e is not a String.
    service.startTunnel(result.e as String)
}
