package app.vpn.ui

import F.d0_2
import app.bravavo.StoredConfig
import su.bravavo.android.MainActivity

/**
 * Handles the result of the VPN permission request. It either applies a config or clears the
 * connecting flag and sets an error.
 */
class VpnPermissionResultHandler(
    @JvmField val activity: MainActivity,
    @JvmField val pendingRequest: d0_2,
    @JvmField val vpnState: d0_2
) : (Any?) -> Any? {
    override fun invoke(result: Any?): Any? {
        val aVar = result as e.b_2
        // The pending config, else the saved one when it can be used
        val config = (pendingRequest.value as StoredConfig?) ?: (vpnState.value as VpnUiState)
            .config.takeIf { it.hasUsableSource() }
        // Cleared before branching, so a later result never reuses this request.
        pendingRequest.value = null
        // -1 is Activity.RESULT_OK. Without a usable config, a granted result still takes the
        // error path.
        if (aVar.e == -1 && config != null) {
            MainActivity.viewModelOf(activity).applyConfig(config)
        } else {
            val viewModel = MainActivity.viewModelOf(activity)
            var stateFlow: V1.Q_2
            var current: Any?
            do {
                stateFlow = viewModel.uiState
                current = stateFlow.value
            } while (!stateFlow.k(
                    current,
                    (current as VpnUiState).copy(
                        isConnecting = false,
                        errorMessage = "Разрешение VPN не выдано. Без него Android не позволит запустить защищенное подключение."
                    )
                )
            )
        }
        return Unit
    }
}
