/*
 * After 4.5 seconds, shows the network's connectivity warning if there is one, but only if the
 * engine is connected by then; otherwise nothing changes.
 */
package app.vpn.ui

import app.bravavo.ConnectionState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

suspend fun statusDelay(viewModel: SubscriptionViewModel) {
    delay(4_500L)
    val netInfo = app.vpn.core.NetworkInfoProvider.snapshot(viewModel.appContext)
    val warning = netInfo.getConnectivityMessage() ?: return
    viewModel.uiState.update {
        if (it.engineStatus == ConnectionState.Connected) it.copy(message = warning) else it
    }
}
