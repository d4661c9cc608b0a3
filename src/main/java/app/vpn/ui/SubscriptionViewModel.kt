/*
 * Keeps the screen state in uiState and hands each user action to a helper launched in
 * viewModelScope. Work that starts or stops the tunnel is serialized by connectMutex. refreshJob,
 * configJob and statusJob each keep the latest launched job, so a new request cancels the previous
 * one. The init block registers a runtime-state receiver, seeds connection stats and starts two
 * collectors; onCleared unregisters the receiver. importConfig chooses the config to connect with
 * or to import.
 */
package app.vpn.ui

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.profile.RuntimeStateStore
import app.profile.VpnStarter
import app.profile.ConnectionStats
import app.receivers.registerReceiverCompat
import app.bravavo.StoredConfig
import app.bravavo.ConnectionState
import app.bravavo.BravaVoStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import su.bravavo.android.sync.AndroidStatusApi
import su.bravavo.android.sync.SubscriptionToken
import su.bravavo.android.ui.ImportOnly

class SubscriptionViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        @JvmStatic
        fun importConfig(viewModel: SubscriptionViewModel, config: StoredConfig?, flags: Int) {
            val source = if ((flags and 1) != 0) null else config
            val importOnly = source != null
            val uiState = viewModel.uiState
            val value = uiState.value
            val target: StoredConfig
            if (source != null) {
                val current = value.config
                // Cached data of the current config is kept when the same source is imported again.
                val sameSource = source.subscriptionUrl == current.subscriptionUrl
                // Example: with the same subscription URL and a non-blank current cached JSON, the
                // current value is kept; with a different URL, the imported value is taken even
                // when it is blank. Each of the three cache fields is chosen on its own.
                val cachedConfigJson = if (!sameSource || current.cachedConfigJson.isBlank()) source.cachedConfigJson else current.cachedConfigJson
                val cachedConfigUrl = if (!sameSource || current.cachedConfigUrl.isBlank()) source.cachedConfigUrl else current.cachedConfigUrl
                val cachedAt = if (!sameSource || current.cachedConfigSavedAtMs <= 0L) source.cachedConfigSavedAtMs else current.cachedConfigSavedAtMs
                // The two user toggles come from the current config, never from the imported
                // one.
                target = source.copy(
                    vpnDisclosureAccepted = current.vpnDisclosureAccepted,
                    smartRoutingEnabled = current.smartRoutingEnabled,
                    cachedConfigJson = cachedConfigJson,
                    cachedConfigUrl = cachedConfigUrl,
                    cachedConfigSavedAtMs = cachedAt
                )
            } else if (value.config.hasUsableSource()) {
                target = value.config
            } else {
                val parsed = SubscriptionToken.parse(value.linkInput)
                // An unparseable link only sets a hint message, and nothing is launched.
                if (parsed == null) {
                    uiState.update { it.copy(message = "Вставьте полную HTTPS-ссылку подписки или поддерживаемую ссылку конфигурации.") }
                    return
                }
                target = parsed.copy(vpnDisclosureAccepted = value.config.vpnDisclosureAccepted, smartRoutingEnabled = value.config.smartRoutingEnabled)
            }
            if (importOnly) {
                ImportOnly.launch(viewModel, target)
                return
            }
            // The state snapshot read at entry is passed along, not a fresh read.
            viewModel.viewModelScope.launch { ConnectFlowHandler(viewModel, value, target, false) }
        }
    }

    @JvmField val appContext: Context = application.applicationContext
    val settings = BravaVoStore(appContext)
    val statusApi = AndroidStatusApi()
    val connector = VpnStarter()
    /**
     * Shared by config loading and disconnecting, so tunnel starts and stops run one at a time.
     */
    val connectMutex = Mutex()
    @JvmField val uiState = MutableStateFlow(BravaVoUiState())
    @JvmField val readonlyState: StateFlow<BravaVoUiState> = uiState.asStateFlow()
    /**
     * One extra buffer slot lets an event be emitted without suspending while a collector is still
     * busy with the previous one.
     */
    val mutableEvents = MutableSharedFlow<Any>(extraBufferCapacity = 1)
    val events: SharedFlow<Any> = mutableEvents.asSharedFlow()
    val statusReceiver = RuntimeStateReceiver(this)
    var refreshJob: Job? = null
    var configJob: Job? = null
    var statusJob: Job? = null

    init {
        registerReceiverCompat(appContext, statusReceiver, IntentFilter("su.bravavo.android.action.RUNTIME_STATE"))
        // Seeds the shared connection state with the stored runtime status at startup.
        ConnectionStats.stateFlow.value = RuntimeStateStore.getStatus(appContext)
        viewModelScope.launch { ConfigFlowCollector(this@SubscriptionViewModel) }
        viewModelScope.launch { CombinedFlowCollector(this@SubscriptionViewModel) }
    }

    override fun onCleared() {
        // A failing unregister is ignored, so clearing the model never throws.
        runCatching {
            appContext.unregisterReceiver(statusReceiver)
        }
    }

    fun setSettingsOpen(open: Boolean) {
        uiState.update { it.copy(settingsOpen = open) }
    }

    fun applyConfig(config: StoredConfig) {
        // The previous load is cancelled first; passing false keeps cached config data, unlike an
        // interactive load.
        configJob?.cancel()
        configJob = viewModelScope.launch { ConfigLoadCoroutine(this@SubscriptionViewModel, true, config, false).invoke(this) }
    }

    fun onLinkChanged(value: String) {
        uiState.update { it.copy(linkInput = value) }
    }

    /** Leaves "replace configuration": the stored link comes back and nothing is saved. */
    fun cancelReplacingConfiguration() {
        uiState.update { it.copy(linkInput = it.config.subscriptionUrl, message = "", isEditingConfig = false) }
    }

    fun acceptVpnDisclosure() {
        viewModelScope.launch { SaveConsentJob(this@SubscriptionViewModel).invoke(this) }
    }

    /**
     * Connects with the typed link, which replaces the stored one; the two toggles stay those of
     * the current config, as in importConfig.
     */
    fun onSaveAndStartClicked() {
        val value = uiState.value
        val parsed = SubscriptionToken.parse(value.linkInput)
        if (parsed == null) {
            uiState.update { it.copy(message = "Вставьте полную HTTPS-ссылку подписки или поддерживаемую ссылку конфигурации.") }
            return
        }
        val target = parsed.copy(vpnDisclosureAccepted = value.config.vpnDisclosureAccepted, smartRoutingEnabled = value.config.smartRoutingEnabled)
        // This is the same connect path as importConfig, except that the final argument is true.
        viewModelScope.launch { ConnectFlowHandler(this@SubscriptionViewModel, value, target, true) }
    }

    /** Stops while a start is under way or the tunnel runs; otherwise connects the stored config. */
    fun onPowerClicked() {
        val value = uiState.value
        // If the model is busy or the engine is Checking, Connecting, Connected or Reconnecting,
        // the click stops the tunnel; any other state connects.
        if (value.isBusy || value.engineStatus in listOf(ConnectionState.Checking, ConnectionState.Connecting, ConnectionState.Connected, ConnectionState.Reconnecting)) {
            viewModelScope.launch { DisconnectCoroutine(this@SubscriptionViewModel).invoke() }
        } else {
            // Flag 1 makes importConfig ignore the null config and connect with the stored config
            // or the typed link.
            importConfig(this, null, 1)
        }
    }

    fun refreshConfiguration() {
        // Cancelling first leaves at most one refresh running, and the refresh uses the config
        // current at the click.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch { ConfigUpdater(this@SubscriptionViewModel, uiState.value.config) }
    }

    fun deleteConfiguration() {
        viewModelScope.launch { DeleteConfigJob(this@SubscriptionViewModel).invoke() }
    }

    fun setSmartRoutingEnabled(enabled: Boolean) {
        viewModelScope.launch { compatMode(this@SubscriptionViewModel, enabled) }
    }
}
