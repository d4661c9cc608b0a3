package app.vpn.ui

import app.bravavo.StoredConfig
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

internal class DeleteConfigJob(private val viewModel: SettingsViewModel) {
    suspend operator fun invoke() {
        // Under the mutex, pending jobs are cancelled first so none of them writes state after the
        // reset.
        viewModel.mutex.withLock {
            viewModel.configJob?.cancel()
            viewModel.refreshJob?.cancel()
            viewModel.statusJob?.cancel()
            viewModel.connector.stopVpn(viewModel.appContext)
            viewModel.settings.resetSiteConfig()
            val disclosureAccepted = viewModel.uiState.value.config.disclosureAccepted
            viewModel.uiState.update {
                // Only consent and the reset URL survive; isConfigLoaded stays true.
                BravaVoUiState(
                    config = StoredConfig(disclosureAccepted = disclosureAccepted, resetUrl = viewModel.uiState.value.config.resetUrl),
                    message = "Конфигурация удалена.",
                    isConfigLoaded = true,
                )
            }
        }
    }
}
