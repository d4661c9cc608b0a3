/*
 * Stops the VPN and shows the disconnected message under connectMutex, so it waits for any config
 * load that holds that lock.
 */
package app.vpn.ui

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

class DisconnectCoroutine(private val viewModel: SubscriptionViewModel) {
    suspend operator fun invoke() {
        this.viewModel.connectMutex.withLock {
            this.viewModel.connector.stopVpn(this.viewModel.appContext)
            this.viewModel.uiState.update { it.copy(message = "Отключено") }
        }
    }
}
