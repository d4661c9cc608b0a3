/*
 * Deletes the saved configuration while holding connectMutex. It cancels the config, refresh and
 * status jobs, stops the VPN, resets stored site settings, and replaces the whole UI state with a
 * fresh instance.
 */
package app.vpn.ui

import app.bravavo.StoredConfig
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

internal class DeleteConfigJob(private val viewModel: SubscriptionViewModel) {
    suspend operator fun invoke() {
        // Other code holding connectMutex cannot run in the middle of these steps.
        viewModel.connectMutex.withLock {
            viewModel.configJob?.cancel()
            viewModel.refreshJob?.cancel()
            viewModel.statusJob?.cancel()
            viewModel.connector.stopVpn(viewModel.appContext)
            viewModel.settings.resetSiteConfig()
            // Read before the update, because the update discards the old config entirely.
            val disclosureAccepted = viewModel.uiState.value.config.vpnDisclosureAccepted
            viewModel.uiState.update {
                // Only consent and the smart-routing toggle survive; isConfigLoaded stays true.
                BravaVoUiState(
                    config = StoredConfig(vpnDisclosureAccepted = disclosureAccepted, smartRoutingEnabled = viewModel.uiState.value.config.smartRoutingEnabled),
                    message = "Конфигурация удалена.",
                    isConfigLoaded = true,
                )
            }
        }
    }
}
