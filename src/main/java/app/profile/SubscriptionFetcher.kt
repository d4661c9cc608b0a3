/*
 * Downloads a subscription over HTTP using the client returned by RowrayEndpoint. It checks the
 * status and headers, records metadata in ProfileMetadata, and converts the body into a config
 * with ProfileConverter.convertRaw. Cancellation is rethrown, and every other failure comes back
 * as a failed Result.
 */
package app.profile

import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import su.bravavo.android.BravaVoApplication
import su.bravavo.android.runtime.ProfileMetadata
import su.bravavo.android.sync.RowrayEndpoint

class SubscriptionFetcher(
    private val url: String,
    private val client: OkHttpClient,
    private val smartRoutingEnabled: Boolean,
    private val headers: Map<String, String>,
) {

    suspend fun fetch(): Result<String> {
        val subscriptionClient = RowrayEndpoint.subscriptionClient(client, url)
        return runCatching {
            val request = Request.Builder().apply {
                url(this@SubscriptionFetcher.url)
                header("User-Agent", "ROWRAY-Android/1.1.10")
                header("Accept", "text/plain, application/json;q=0.9, */*;q=0.1")
                header("Cache-Control", "no-cache")
                // Caller headers are applied last. OkHttp's header() replaces an existing value,
                // so these headers can override the defaults above.
                this@SubscriptionFetcher.headers.forEach { (name, value) -> header(name, value) }
            }.build()
            val body = subscriptionClient.newCall(request).execute().use { response ->
                val status = response.code
                // Any status outside 2xx, for example 404 or 503, becomes a SubscriptionException
                // carrying that code.
                if (status !in 200..299) {
                    throw SubscriptionException(status)
                }
                if (
                    response.header("x-hwid-max-devices-reached") == "true" ||
                    response.header("x-hwid-not-supported") == "true"
                ) {
                    // If either device header is "true", the response is reported as HTTP 403,
                    // even when the status was 2xx.
                    throw SubscriptionException(HttpURLConnection.HTTP_FORBIDDEN)
                }
                val responseBody = response.body ?: error("Subscription is empty")
                val source = responseBody.source()
                // Reject bodies larger than 1 MiB
                if (source.request(1024L * 1024L + 1L)) error("Subscription exceeds size limit")
                // Reaching this point means the whole body, at most 1,048,576 bytes, is already
                // buffered.
                val text = source.readUtf8()

                // Metadata is recorded from the headers and the raw text before trimming and
                // conversion, so it is saved even if conversion later fails.
                ProfileMetadata.recordSubscription(
                    BravaVoApplication.instance,
                    url,
                    response.header("subscription-userinfo"),
                    text,
                    response.header("X-Rowray-Access-Until"),
                    response.header("X-Rowray-Expiry-Kind"),
                )
                text
            }

            val normalized = body.trim()
            // A body containing only whitespace is treated like an empty one.
            if (normalized.isBlank()) error("Subscription is empty")
            ProfileConverter.convertRaw(normalized, smartRoutingEnabled)
        }.onFailure { error ->
            if (error is CancellationException) throw error
        }
    }
}
