/*
 * Turns a failed start into one Russian sentence for the user. Device checks come before the
 * exception: with no active network the no-network text is returned, and a private DNS message
 * from the diagnostics is returned next. Only then is the exception chain walked to its innermost
 * cause and matched by type.
 */
package app.common

import app.profile.SubscriptionException
import diagnostics.DeviceDiagnostics
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import su.bravavo.android.runtime.ConnectionFailure

/**
 * Text for a failed start. The phone's network comes first, then private DNS, then the innermost
 * cause, classified as the access check does.
 */
fun toUserMessage(error: Throwable, network: DeviceDiagnostics): String {
    if (!network.hasActiveNetwork) {
        return "На телефоне нет обычного интернета. Подключите Wi-Fi или мобильную сеть и повторите."
    }
    network.getPrivateDnsMessage()?.let { return it }
    var cause: Throwable = error
    // The self-reference test stops an endless loop on an exception that is its own cause.
    while (cause.cause != null && cause.cause !== cause) {
        cause = cause.cause!!
    }
    // Only the innermost cause is matched, so a timeout wrapped in other exceptions still gives
    // the timeout text.
    return when (cause) {
        is SubscriptionException -> when {
            // For example, 403 and 404 blame the link, 429 and any code of 500 or above blame
            // server load, and any other code such as 401 is shown with its number.
            cause.httpCode == 403 || cause.httpCode == 404 ->
                "Ссылка подписки не принята сервером. Проверьте её или получите новую в личном кабинете."
            cause.httpCode == 429 || cause.httpCode >= 500 ->
                "Сервер подписки перегружен. Повторите подключение через несколько минут."
            else -> "Не удалось загрузить подписку (HTTP ${cause.httpCode}). Повторите попытку."
        }
        is UnknownHostException -> "Не удалось загрузить конфигурацию: DNS не отвечает. Проверьте интернет или отключите частный DNS."
        is SocketTimeoutException -> "Сайт долго не отвечает. Повторите подключение через несколько секунд."
        is SSLException -> "Не удалось проверить сертификат сайта. Обновите приложение или конфигурацию."
        is ConnectException, is NoRouteToHostException ->
            "Сайт временно недоступен с этой сети. Попробуйте другую сеть или повторите позже."
        // The link and config checks explain themselves in Russian; other texts are not shown.
        is IllegalArgumentException -> cause.message?.takeIf { text -> text.any { it in 'А'..'я' } }
            ?: ConnectionFailure.message("configuration")
        else -> ConnectionFailure.message("configuration")
    }
}
