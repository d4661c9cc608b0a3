/*
 * Saves the compatibility flag through the smart routing setting in the store and reports the
 * outcome in the UI message. On success it also resets the cached config timestamp to zero.
 */
package app.vpn.ui

import app.bravavo.BravaVoStore
import app.bravavo.SetSmartRoutingLambda
import common.editStore
import kotlinx.coroutines.flow.update

suspend fun compatMode(viewModel: SubscriptionViewModel, compatEnabled: Boolean) {
    // Any exception from the store edit goes to onFailure, which only sets an error message and
    // leaves the config untouched.
    runCatching {
        val settings = viewModel.settings
        editStore(BravaVoStore.dataStore(settings.context), SetSmartRoutingLambda(compatEnabled, null))
    }.onSuccess {
        viewModel.uiState.update {
            it.copy(
                config = it.config.copy(cachedConfigSavedAtMs = 0L),
                message = "Режим совместимости будет применён при следующем подключении.",
            )
        }
    }.onFailure {
        viewModel.uiState.update {
            it.copy(message = "Не удалось сохранить настройку. Попробуйте ещё раз.")
        }
    }
}
