/*
 * Fetches the device's access status over HTTP on the IO dispatcher and returns it as a Result
 * holding DeviceAccess. The URL is the status base, a path from RowraySubscription and the encoded
 * public token, and the request goes through the client that RowrayEndpoint.statusClient returns.
 * The body is size-checked, decoded and mapped, and two reply headers go to ProfileMetadata before
 * the value is returned. Failures come back as Result.failure, except cancellation.
 */
package su.bravavo.android.sync

import app.bravavo.DeviceAccess
import app.bravavo.StoredConfig
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import su.bravavo.android.BravaVoApplication
import su.bravavo.android.runtime.ProfileMetadata
import su.bravavo.android.runtime.RowraySubscription

/**
 * The default client waits at most 8, 10 and 12 seconds to connect, read and write; a caller can
 * pass its own.
 */
class AndroidStatusApi(
    private val client: OkHttpClient =
        OkHttpClient
            .Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .build(),
) {
    private val json =
        Json {
            // Reply fields that AndroidStatusResponse does not declare are skipped instead of
            // failing decoding.
            ignoreUnknownKeys = true
        }

    suspend fun fetch(config: StoredConfig): Result<DeviceAccess> =
        withContext(Dispatchers.IO) {
            // Without credentials no request is sent.
            if (!config.hasCredentials()) {
                return@withContext Result.failure(IOException("Access API not configured"))
            }
            val result =
                runCatching {
                    val token = config.publicToken.encodePathSegment()
                    // Trimming trailing slashes keeps the join from producing a double slash when
                    // the base ends in "/".
                    val statusBaseUrl = config.statusBaseUrl.trimEnd('/')
                    val url = "$statusBaseUrl${RowraySubscription.statusPath(statusBaseUrl)}$token"
                    val request =
                        Request
                            .Builder()
                            .url(url)
                            .header("Accept", "application/json")
                            .header("Cache-Control", "no-store")
                            .build()
                    RowrayEndpoint.statusClient(client, config.subscriptionUrl).newCall(request).execute().use { response ->
                        if (response.code !in 200..299) {
                            throw IOException("Status request failed: HTTP ${response.code}")
                        }
                        val body = response.body?.source() ?: throw IOException("Empty status response")
                        // request(n) buffers until n bytes are held or the stream ends, so true
                        // means more than 65536 bytes arrived; when it is false the whole body is
                        // already buffered for readUtf8.
                        if (body.request(MAX_RESPONSE_BYTES + 1)) {
                            throw IOException("Status response exceeds size limit")
                        }
                        val responseText = body.readUtf8()
                        if (responseText.isBlank()) {
                            throw IOException("Empty status response: HTTP ${response.code}")
                        }
                        val decoded = json.decodeFromString(AndroidStatusResponse.serializer(), responseText)
                        val access = decoded.toDeviceAccess()
                        // Headers are passed as read, so either may be null when the server omits
                        // it.
                        ProfileMetadata.recordStatus(
                            BravaVoApplication.instance,
                            config.subscriptionUrl,
                            response.header("X-Rowray-Access-Until"),
                            response.header("X-Rowray-Expiry-Kind"),
                        )
                        access
                    }
                }
            // Coroutine cancellation must propagate instead of being wrapped in the result.
            result.onFailure { if (it is CancellationException) throw it }
            result
        }

    private companion object {
        const val MAX_RESPONSE_BYTES = 64 * 1024L
    }
}
