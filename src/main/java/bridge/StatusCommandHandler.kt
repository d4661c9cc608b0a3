package bridge

import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.StatusMessage
import su.bravavo.android.vpn.BravaVoService

/**
 * Status command client of the service. Each status message becomes a traffic update: downlink
 * is received (rx), uplink is sent (tx). Connection events need no action.
 */
class StatusCommandHandler(private val service: BravaVoService) : CommandClientHandler {
    override fun connected() = Unit

    override fun disconnected(message: String?) = Unit

    override fun writeStatus(message: StatusMessage) {
        service.publishTraffic(message.downlinkTotal, message.uplinkTotal, message.downlink, message.uplink)
    }
}
