/*
 * Checks that AndroidStatusApi asks the server for the device's status and turns the JSON reply
 * into a DeviceAccess. It uses a MockWebServer that answers once, then checks both the mapped
 * value and the request path.
 */
package su.bravavo.android.sync

import app.bravavo.DeviceAccess
import app.bravavo.StoredConfig
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidStatusApiTest {
    @Test
    fun statusBodyBecomesDeviceAccessWithClampedPollInterval() = runBlocking {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(
            """{"active":false,"reason":"balance","message":"Пополните баланс","pollAfterSeconds":5,
               "user":{"balanceKopecks":12345},"device":{"status":"ok","accessStatus":"blocked"},"extra":1}""",
        ))
        // The server's base URL is passed without its trailing slash, as the StoredConfig base.
        val base = server.url("/").toString().trimEnd('/')
        // The first argument is a subscription URL ending in a 43-character token. The same token
        // comes second, and the mock server's base comes third.
        val config = StoredConfig("https://provider.example/sub/" + "T".repeat(43), "T".repeat(43), base)
        val access = AndroidStatusApi().fetch(config).getOrThrow()
        // The reply asked for a 5-second poll interval, but DeviceAccess carries 10, so short
        // intervals are raised. The unknown "extra" field is ignored.
        assertEquals(DeviceAccess(false, "balance", "Пополните баланс", 10, 12345L, "ok", "blocked"), access)
        // The token is appended to /api/android/status/ on the configured base.
        assertEquals("/api/android/status/" + "T".repeat(43), server.takeRequest().path)
        server.shutdown()
    }
}
