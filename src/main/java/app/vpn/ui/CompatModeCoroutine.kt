package app.vpn.ui

import app.bravavo.vpnDataStore
import app.bravavo.SetSmartRoutingLambda
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.coroutines.flow.update

suspend fun compatMode(viewModel: SubscriptionViewModel, compatEnabled: Boolean) {
    // A failed save shows a retry message instead of throwing.
    runCatching {
        val settings = viewModel.settings
        settings.context.vpnDataStore.edit(SetSmartRoutingLambda(compatEnabled, null) as suspend (MutablePreferences) -> Unit)
    }.onSuccess {
        // Also sets cachedConfigSavedAtMs to 0, along with the next-connection notice.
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
