/*
 * Polls the access status API in a loop while the coroutine scope is active, and folds each result
 * into the view model's UI state. A success resets the failure count, stores the access, stops the
 * VPN when access is inactive and waits the interval the server suggests. Failures are retried
 * every 10 seconds. The first two failures only show a retry notice. The third and later ones show
 * a diagnosis built from the network snapshot or from the error's root cause. Neither failure
 * branch replaces the message while the engine is connected.
 */
package app.vpn.ui

import app.bravavo.ConnectionState
import app.bravavo.StoredConfig
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.accessCheck(viewModel: SubscriptionViewModel, config: StoredConfig) {
    // Counts consecutive failures, and any success resets it, so the diagnosis appears only after
    // three failures in a row.
    var failures = 0
    while (isActive) {
        val result = viewModel.statusApi.fetch(config)
        result.onSuccess { access ->
            failures = 0
            viewModel.uiState.update {
                it.copy(
                    access = access,
                    message = if (access.active) {
                        // While access is active, the earlier retry or unavailable notices are
                        // cleared only once the engine is connected; any other message is kept.
                        if (it.engineStatus == ConnectionState.Connected &&
                            (it.message == "Проверяем доступ повторно..." || it.message == "Проверка доступа временно недоступна." || it.message.startsWith("Проверка доступа временно недоступна"))
                        ) "" else it.message
                    } else {
                        access.message.ifBlank { "Доступ остановлен. Пополните баланс в личном кабинете." }
                    },
                )
            }
            if (!access.active) viewModel.connector.stopVpn(viewModel.appContext)
            // Waits at least 10 seconds even if the server asks for less: 3 becomes 10, which is
            // 10,000 ms.
            delay(access.pollAfterSeconds.coerceAtLeast(10) * 1000L)
        }.onFailure { error ->
            if (++failures >= 3) {
                val netInfo = app.vpn.core.NetworkInfoProvider.snapshot(viewModel.appContext)
                viewModel.uiState.update { state ->
                    if (state.engineStatus == ConnectionState.Connected) return@update state
                    // Checks run in order: no active network first, then the private DNS message
                    // if there is one, and only then the root cause type.
                    val message = if (!netInfo.hasActiveNetwork) {
                        "На телефоне нет обычного интернета. Подключите Wi-Fi или мобильную сеть и повторите."
                    } else netInfo.getPrivateDnsMessage() ?: run {
                        // Classify the failure by its innermost cause
                        var cause: Throwable = error
                        // Stops at a cause that points to itself, so a self-referencing chain
                        // cannot loop forever.
                        while (cause.cause != null && cause.cause !== cause) {
                            cause = cause.cause!!
                        }
                        when (cause) {
                            is UnknownHostException -> "Не удалось проверить доступ: DNS не отвечает. Проверьте интернет или отключите частный DNS."
                            is SocketTimeoutException -> "Сайт долго не отвечает. Повторите подключение через несколько секунд."
                            is SSLPeerUnverifiedException,
                            is SSLException -> "Не удалось проверить сертификат сайта. Обновите приложение или конфигурацию."
                            is ConnectException, is NoRouteToHostException ->
                                "Сайт временно недоступен с этой сети. Попробуйте другую сеть или повторите позже."
                            else -> "Проверка доступа временно недоступна. Пробуем запустить VPN по ссылке."
                        }
                    }
                    state.copy(message = message)
                }
            } else {
                viewModel.uiState.update {
                    if (it.engineStatus != ConnectionState.Connected) it.copy(message = "Проверяем доступ повторно...")
                    else it
                }
            }
            delay(10_000L)
        }
    }
}
