/*
 * Persists VPN disclosure consent, then mirrors it into the UI state and clears the message. If
 * saving throws, only an error message is set and the state's consent flag is left unchanged.
 */
package app.vpn.ui

import kotlinx.coroutines.flow.update

internal class SaveConsentJob(private val viewModel: SubscriptionViewModel) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        runCatching { viewModel.settings.setDisclosureAccepted(true) }
            .onSuccess { viewModel.uiState.update { it.copy(config = it.config.copy(vpnDisclosureAccepted = true), message = "") } }
            .onFailure {
                viewModel.uiState.update { it.copy(message = "Не удалось сохранить согласие. Повторите попытку.") }
            }
    }
}
