/*
 * Listens for runtime state broadcasts with one action and maps them onto the shared
 * ConnectionStats and the view model's message. A status extra selects a state transition. An
 * error also reads the stored phase and turns it into a user message. Traffic counters are
 * recorded whenever the intent carries rx_bytes, whatever the status.
 */
package app.vpn.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.profile.ConnectionStats
import app.profile.RuntimeStateStore
import app.bravavo.ConnectionState
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.jsonPrimitive
import su.bravavo.android.runtime.ConnectionFailure

class RuntimeStateReceiver(private val viewModel: SubscriptionViewModel) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Null intents and other actions are ignored. The context may be null because the receiver
        // reads the app context from the view model instead.
        if (intent == null || intent.action != "su.bravavo.android.action.RUNTIME_STATE") return
        // An unknown status value matches no branch and changes nothing.
        intent.getStringExtra("status")?.let { status ->
            when (status) {
                "connecting" -> ConnectionStats.startConnecting()
                "checking" -> { ConnectionStats.stateFlow.value = ConnectionState.Checking }
                "connected" -> {
                    // The message is cleared only when the UI state does not yet show Connected,
                    // so a repeated connected broadcast keeps any newer message.
                    if (viewModel.uiState.value.engineStatus != ConnectionState.Connected) {
                        viewModel.uiState.update { it.copy(message = "") }
                    }
                    ConnectionStats.stateFlow.value = ConnectionState.Connected
                }
                "reconnecting" -> { ConnectionStats.stateFlow.value = ConnectionState.Reconnecting }
                "error" -> {
                    ConnectionStats.reportError()
                    // A missing state file or phase gives an empty code, which is still passed to
                    // the failure message lookup.
                    val code = RuntimeStateStore.readState(viewModel.appContext)?.get("phase")?.jsonPrimitive?.content.orEmpty()
                    viewModel.uiState.update { it.copy(message = ConnectionFailure.message(code)) }
                }
                "disconnected" -> ConnectionStats.disconnect()
            }
        }
        if (intent.hasExtra("rx_bytes")) {
            // Missing tx or rate extras default to 0.
            ConnectionStats.recordSample(
                intent.getLongExtra("rx_bytes", 0L),
                intent.getLongExtra("tx_bytes", 0L),
                intent.getLongExtra("rx_rate", 0L),
                intent.getLongExtra("tx_rate", 0L),
            )
        }
    }
}
