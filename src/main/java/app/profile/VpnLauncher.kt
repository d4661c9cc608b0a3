/*
 * Starts the VPN service in the foreground with the config JSON and optional subscription details.
 */
package app.profile

import android.content.Context
import android.content.Intent
import app.bravavo.StoredConfig
import su.bravavo.android.vpn.BravaVoService

object VpnLauncher {
    fun start(context: Context, configJson: String, config: StoredConfig?) {
        val intent = Intent(context, BravaVoService::class.java)
            .setAction("su.bravavo.android.action.START")
            .putExtra("config_json", configJson)
            .putExtra("source", config?.subscriptionUrl)
            .putExtra("token", config?.publicToken)
            .putExtra("status_base", config?.statusBaseUrl)
        // A foreground start obliges the service to call `startForeground` soon after it starts,
        // or the system stops it.
        context.startForegroundService(intent)
    }
}
