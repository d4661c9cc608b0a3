package app.vpn.ui

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import su.bravavo.android.MainActivity

/**
 * Handles the view model's events for the screen: a RequestVpnPermission applies its config at
 * once when Android already allows the VPN, or keeps it pending and shows the system VPN dialog,
 * whose result goes to VpnPermissionResultHandler.
 */
class VpnPermissionEventCollector(
    private val context: Context,
    private val vpnLauncher: ActivityResultLauncher<Intent>,
    private val activity: MainActivity,
    private val pendingRequest: MutableState<Any?>,
) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        if (value !is RequestVpnPermission) return
        val intent = VpnService.prepare(context)
        if (intent == null) {
            MainActivity.viewModelOf(activity).applyConfig(value.config)
            return
        }
        pendingRequest.value = value.config
        vpnLauncher.launch(intent)
    }
}
