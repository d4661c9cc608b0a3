package app.vpn.ui

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.profile.RuntimeStateStore
import app.profile.VpnStarter
import app.profile.readRuntimeState
import app.receivers.registerReceiverCompat
import app.bravavo.StoredConfig
import app.translation.ServiceContext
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

class SubscriptionViewModel(application: Application) : ViewModel() {
    companion object {
        @JvmStatic
        fun importConfig(viewModel: SubscriptionViewModel, config: StoredConfig?, flags: Int) {
            // Bit 1 of flags drops the passed config, so the current config or the parsed input is
            // used and importOnly stays false.
            val source = if ((flags and 1) != 0) null else config
            val importOnly = source != null
            val uiState = viewModel.mutableUiState
            val value = uiState.value
            val target: StoredConfig
            if (source != null) {
                val current = value.config
                // Cached data of the current config is kept when the same source is imported again.
                val sameSource = source.subscriptionUrl == current.subscriptionUrl
                // A blank current value still takes the source's cache. For example, with the same
                // URL and a current cachedAt of 0, the source's cachedAt is used.
                val cachedConfigJson = if (!sameSource || current.cachedConfigJson.isBlank()) source.cachedConfigJson else current.cachedConfigJson
                val cachedStatusJson = if (!sameSource || current.cachedStatusJson.isBlank()) source.cachedStatusJson else current.cachedStatusJson
                val cachedAt = if (!sameSource || current.cachedAt <= 0L) source.cachedAt else current.cachedAt
                // autoConnect and killSwitch come from the current config, never from the imported
                // one.
                target = source.copy(
                    autoConnect = current.autoConnect,
                    killSwitch = current.killSwitch,
                    cachedConfigJson = cachedConfigJson,
                    cachedStatusJson = cachedStatusJson,
                    cachedAt = cachedAt
                )
            } else if (value.config.isValid()) {
                target = value.config
            } else {
                // Unparsable input only sets a message; nothing is imported or connected.
                val parsed = SubscriptionToken.parse(value.subscriptionInput)
                if (parsed == null) {
                    uiState.update { it.copy(statusMessage = "Вставьте полную HTTPS-ссылку подписки или поддерживаемую ссылку конфигурации.") }
                    return
                }
                target = parsed.copy(autoConnect = value.config.autoConnect, killSwitch = value.config.killSwitch)
            }
            // An import-only call never starts a connection.
            if (importOnly) {
                ImportOnly.launch(viewModel, target)
                return
            }
            viewModel.viewModelScope.launch { ConnectCoroutine(viewModel, value, target, false).invoke(this) }
        }
    }

    val appContext: Context = application.applicationContext
    val settings = ServiceContext(appContext)
    val statusApi = AndroidStatusApi()
    val connector = VpnStarter()
    val connectMutex = Mutex()
    val mutableUiState = MutableStateFlow(BravaVoUiState())
    val uiState: StateFlow<BravaVoUiState> = mutableUiState.asStateFlow()
    /**
     * One extra slot lets tryEmit succeed without suspending while a collector is still handling
     * the previous event.
     */
    val mutableEvents = MutableSharedFlow<Any>(extraBufferCapacity = 1)
    val events: SharedFlow<Any> = mutableEvents.asSharedFlow()
    val statusReceiver = RuntimeStateReceiver(this)
    var refreshJob: Job? = null
    var configJob: Job? = null
    var statusJob: Job? = null

    init {
        registerReceiverCompat(appContext, statusReceiver, IntentFilter("su.bravavo.android.action.RUNTIME_STATE"))
        // The store is seeded before the collectors below launch, so they start from the stored
        // state.
        RuntimeStateStore.state.value = readRuntimeState(appContext)
        viewModelScope.launch { RuntimeStateCollector(this@SubscriptionViewModel).invoke(this) }
        viewModelScope.launch { ConnectionStatsCollector(this@SubscriptionViewModel).invoke(this) }
    }

    override fun onCleared() {
        // unregisterReceiver throws if the receiver is not registered; that is ignored here.
        runCatching {
            appContext.unregisterReceiver(statusReceiver)
        }
    }

    fun setLoading(loading: Boolean) {
        mutableUiState.update { it.copy(isLoading = loading) }
    }

    fun applyConfig(config: StoredConfig) {
        // Only the latest config is applied; a cancelled job still waiting on connectMutex gives
        // up without starting.
        configJob?.cancel()
        configJob = viewModelScope.launch { ConfigLoadCoroutine(this@SubscriptionViewModel, true, config, false).invoke(this) }
    }
}
