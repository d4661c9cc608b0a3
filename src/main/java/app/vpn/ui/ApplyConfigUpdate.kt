/*
 * Folds each stored config emitted by a flow into the view model's UI state, then restarts access
 * checking for it. A link the user typed is kept unless it was blank or still equal to the old
 * URL, and access info is dropped whenever the source changes or is unusable. The old status job
 * is cancelled before any new work is launched.
 */
package app.vpn.ui

import androidx.lifecycle.viewModelScope
import app.bravavo.ConnectionState
import app.bravavo.StoredConfig
import app.profile.ConnectionStats
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class ApplyConfigUpdate(private val viewModel: SubscriptionViewModel) : FlowCollector<StoredConfig> {
    override suspend fun emit(newConfig: StoredConfig) {
        viewModel.uiState.update { current ->
            current.copy(
                config = newConfig,
                linkInput = if (current.linkInput.isBlank() || current.linkInput == current.config.subscriptionUrl) newConfig.subscriptionUrl else current.linkInput,
                access = current.access.takeIf { newConfig.hasUsableSource() && newConfig.subscriptionUrl == current.config.subscriptionUrl },
                isConfigLoaded = true,
                // A config usually loads after the first engine state, so NoConfig is decided
                // again here, as StateUpdateLambda does, or it would stay until the engine changes.
                engineStatus = if (newConfig.hasUsableSource()) ConnectionStats.stateFlow.value else ConnectionState.NoConfig,
            )
        }
        // Cancelled first, so a check for the previous config cannot keep running after the
        // switch.
        viewModel.statusJob?.cancel()
        viewModel.statusJob = null
        when {
            // With no usable source the VPN is stopped. With credentials, the new check is saved
            // as statusJob so the next emission can cancel it. Otherwise nothing is launched.
            !newConfig.hasUsableSource() -> viewModel.viewModelScope.launch { stopVpnWithoutConfig(viewModel) }
            newConfig.hasCredentials() -> viewModel.statusJob = viewModel.viewModelScope.launch { accessCheck(viewModel, newConfig) }
        }
    }
}
