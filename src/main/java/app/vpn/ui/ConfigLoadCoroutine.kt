/*
 * Connects with a stored configuration under the view model's connectMutex, so it cannot overlap
 * DisconnectCoroutine, which takes the same lock. If access is inactive, the VPN is stopped and
 * the run ends. Otherwise the connector refreshes the subscription; on success the config may be
 * saved, and statusJob and an access refresh are restarted. Both exits clear isBusy.
 */
package app.vpn.ui

import androidx.lifecycle.viewModelScope
import app.common.toUserMessage
import app.vpn.core.NetworkInfoProvider
import app.bravavo.StoredConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class ConfigLoadCoroutine(private val viewModel: SubscriptionViewModel, private val replaceExisting: Boolean, private val config: StoredConfig, private val interactive: Boolean) {
    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel.connectMutex.withLock {
            val uiState = viewModel.uiState
            val storedAccess = uiState.value.access
            // The access state is fetched again only when it is known to be inactive.
            val access = if (storedAccess == null || storedAccess.active || !config.hasUsableSource()) {
                uiState.value.access
            } else {
                // A failed fetch becomes null and is stored: if stored access is inactive and the
                // fetch fails, access is null and the connection goes ahead.
                val fetched = viewModel.statusApi.fetch(config).getOrNull()
                uiState.update { current -> current.copy(access = fetched) }
                fetched
            }
            val appContext = viewModel.appContext
            if (access != null && !access.active) {
                viewModel.connector.stopVpn(appContext)
                uiState.update { current ->
                    current.copy(
                        message = access.message.ifBlank { "Доступ остановлен. Пополните баланс в личном кабинете." },
                        isBusy = false
                    )
                }
                return
            }
            uiState.update { current -> current.copy(message = if (config.hasProxyLink()) "Подключаем..." else "Загружаем конфигурацию...", isBusy = true) }
            // Cached data is dropped so that the configuration is loaded again.
            val startConfig = if (interactive) config.copy(cachedConfigJson = "", cachedConfigUrl = "", cachedConfigSavedAtMs = 0L) else config
            val startResult = viewModel.connector.refreshSubscription(appContext, startConfig)
            startResult.onSuccess { started ->
                if (started.shouldPersistConfig) {
                    // A failed save is swallowed and does not change the message written on
                    // success.
                    runCatching { viewModel.settings.saveImportedConfig(config, started.configJson) }
                }
                viewModel.statusJob?.cancel()
                // This is launched in viewModelScope, so the polling outlives this coroutine and
                // is replaced only by the next successful start.
                viewModel.statusJob = viewModel.viewModelScope.launch { statusDelay(viewModel) }
                if (config.hasUsableSource()) {
                    viewModel.viewModelScope.launch { RefreshAccessStatus(viewModel, config).invoke(this) }
                }
            }
            // Success clears the message; a failure is turned into text using the current network
            // snapshot.
            uiState.update { current ->
                current.copy(
                    message = startResult.fold(
                        onSuccess = { "" },
                        onFailure = { error -> toUserMessage(error, NetworkInfoProvider.snapshot(appContext)) }
                    ),
                    isBusy = false
                )
            }
        }
    }
}
