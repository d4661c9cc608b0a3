/*
 * Calls connect() up to ten times, waiting 120 ms to 840 ms before each try, and returns silently
 * if every try fails.
 */
package app.profile

import io.nekohasekai.libbox.CommandClient
import kotlinx.coroutines.delay

internal suspend fun CommandClient.connectWithRetry() {
    repeat(10) { attempt ->
        // Linear backoff before each connection attempt.
        val delayMs = 120L + attempt * 80L
        delay(delayMs)
        if (runCatching { connect() }.isSuccess) {
            return
        }
    }
}
