/*
 * Refreshes a stored config: it fetches access status, loads and checks the config through the
 * connector, and saves it only on success. It then reports the outcome in uiState and stops the
 * VPN when access is inactive.
 */
package app.vpn.ui

import app.bravavo.StoreSubscriptionLambda
import app.bravavo.StoredConfig
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

internal suspend fun ConfigUpdater(viewModel: SubscriptionViewModel, config: StoredConfig) {
    // Holding connectMutex keeps this update from running alongside other code that locks the same
    // mutex.
    viewModel.connectMutex.withLock {
        viewModel.uiState.update { it.copy(message = "Обновляем конфигурацию...", isBusy = true) }
        // A failed fetch gives null, so the access already in uiState stays unchanged.
        val access = viewModel.statusApi.fetch(config).getOrNull()
        if (access != null) {
            viewModel.uiState.update { it.copy(access = access) }
        }
        val context = viewModel.appContext
        val startResult = viewModel.connector.loadCheckedConfig(context, config)
        // Written only when loadCheckedConfig succeeded; a failed edit counts as not saved.
        val saved = startResult.isSuccess && runCatching {
            viewModel.settings.saveImportedConfig(config, startResult.getOrThrow())
        }.isSuccess
        val message = when {
            // An inactive access message wins over the save result and falls back to fixed text
            // when blank.
            access != null && !access.active ->
                access.message.ifBlank { "Доступ остановлен. Пополните баланс в личном кабинете." }
            saved -> "Конфигурация обновлена."
            else -> "Не удалось обновить конфигурацию. Предыдущая сохранена."
        }
        viewModel.uiState.update { it.copy(message = message, isBusy = false) }
        if (access != null && !access.active) {
            viewModel.connector.stopVpn(context)
        }
    }
}
