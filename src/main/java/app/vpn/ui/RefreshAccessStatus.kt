/*
 * Fetches device access for one config and stores it in the UI state. When access is inactive, it
 * stops the VPN and shows the server's message, or a fallback if that message is blank.
 */
package app.vpn.ui

import app.bravavo.StoredConfig
import kotlinx.coroutines.flow.update

internal class RefreshAccessStatus(private val viewModel: SubscriptionViewModel, private val config: StoredConfig) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // A failed fetch returns quietly and leaves the previous access value in place.
        val access = viewModel.statusApi.fetch(config).getOrNull() ?: return
        viewModel.uiState.update { it.copy(access = access) }
        if (access.active) return
        viewModel.connector.stopVpn(viewModel.appContext)
        viewModel.uiState.update { it.copy(message = access.message.ifBlank { "Доступ остановлен. Пополните баланс в личном кабинете." }) }
    }
}
