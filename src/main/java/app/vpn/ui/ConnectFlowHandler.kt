/*
 * Prepares a connect attempt for pendingLink. It checks for an active network, shows a status
 * message, stores the link when needed and emits RequestVpnPermission. Any exception inside the
 * block replaces the message with a save-failure text and clears isBusy.
 */
package app.vpn.ui

import app.bravavo.BravaVoStore
import app.vpn.core.NetworkInfoProvider
import common.editStore
import app.bravavo.StorePrefsLambda
import app.bravavo.StoredConfig
import kotlinx.coroutines.flow.update

internal suspend fun ConnectFlowHandler(
    viewModel: SubscriptionViewModel,
    state: BravaVoUiState,
    pendingLink: StoredConfig,
    forceConnect: Boolean,
) {
    runCatching {
        val context = viewModel.appContext
        val diagnostics = NetworkInfoProvider.snapshot(context)
        if (!diagnostics.hasActiveNetwork) {
            viewModel.uiState.update {
                it.copy(
                    message = "На телефоне нет обычного интернета. Подключите Wi-Fi или мобильную сеть и повторите.",
                    isBusy = false,
                )
            }
            // Because runCatching is inline, this returns from ConnectFlowHandler itself, so
            // nothing is stored or emitted.
            return
        }
        // A private DNS message, when present, overrides the forceConnect-based text.
        val statusMessage = diagnostics.getPrivateDnsMessage()
            ?: if (forceConnect) {
                "Ссылка найдена. Подключаем..."
            } else {
                "Готовим VPN-разрешение..."
            }
        viewModel.uiState.update { it.copy(message = statusMessage, isBusy = true) }
        val connected = state.config.hasUsableSource()
        // Only persist the link when it differs from the already usable stored config.
        if (!connected || state.config != pendingLink) {
            editStore(BravaVoStore.dataStore(viewModel.settings.context), StorePrefsLambda(pendingLink, null))
        }
        viewModel.uiState.update { it.copy(isEditingConfig = false) }
        // Reached only if the store edit did not throw; a throwing edit skips the permission
        // request.
        viewModel.mutableEvents.emit(RequestVpnPermission(pendingLink))
    }.onFailure {
        viewModel.uiState.update {
            it.copy(
                message = "Не удалось безопасно сохранить конфигурацию. Повторите попытку.",
                isBusy = false,
            )
        }
    }
}
