/*
 * Handles the result of the VPN permission request. On approval, with a config available, it
 * applies that config through the activity's view model. Otherwise it clears the busy flag and
 * sets an explanatory message in the view model's state.
 */
package app.vpn.ui

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.MutableStateFlow
import app.bravavo.StoredConfig
import su.bravavo.android.MainActivity

class VpnPermissionResultHandler(
    @JvmField val activity: MainActivity,
    @JvmField val pendingRequest: MutableState<Any?>,
    @JvmField val uiState: MutableState<Any?>
) : (Any?) -> Any? {
    override fun invoke(result: Any?): Any? {
        val activityResult = result as ActivityResult
        // The pending config, else the saved one when it can be used
        val config = (pendingRequest.value as StoredConfig?) ?: (uiState.value as BravaVoUiState)
            .config.takeIf { it.hasUsableSource() }
        // Cleared before branching, so each pending config is used by at most one result.
        pendingRequest.value = null
        // Without a usable config, a granted result still takes the error path.
        if (activityResult.resultCode == Activity.RESULT_OK && config != null) {
            MainActivity.viewModelOf(activity).applyConfig(config)
        } else {
            val viewModel = MainActivity.viewModelOf(activity)
            var stateFlow: MutableStateFlow<BravaVoUiState>
            var current: BravaVoUiState
            // Reads and replaces the state until compareAndSet succeeds, so an update made
            // elsewhere between the read and the write is not lost.
            do {
                stateFlow = viewModel.uiState
                current = stateFlow.value
            } while (!stateFlow.compareAndSet(
                    current,
                    current.copy(
                        isBusy = false,
                        message = "Разрешение VPN не выдано. Без него Android не позволит запустить защищенное подключение."
                    )
                )
            )
        }
        return Unit
    }
}
