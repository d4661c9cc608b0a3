package app.profile

import app.bravavo.StoredConfig
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnStarterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val link = "hysteria2://secret@nl.hy.example:443/?sni=nl.hy.example#NL"

    @After
    fun stop() = server.shutdown()

    private fun config(cache: String = "", savedAt: Long = 0L): StoredConfig {
        val url = server.url("/sub/device").toString()
        return StoredConfig(url, "token", "", false, false, cache, url, savedAt)
    }

    private fun refresh(config: StoredConfig) = runBlocking { VpnStarter().refreshSubscription(app, config) }

    @Test
    fun fetchedSubscriptionIsCheckedAndStartsTheServiceWithIdentityHeaders() {
        server.enqueue(MockResponse().setBody(link))
        val started = refresh(config()).getOrThrow()
        assertEquals(true, started.shouldPersistConfig)
        val request = server.takeRequest()
        assertEquals("ROWRAY-Android/1.1.15", request.getHeader("User-Agent"))
        assertEquals("Android", request.getHeader("x-device-os"))
        assertTrue(request.getHeader("x-hwid")!!.isNotBlank())
        val intent = shadowOf(app).nextStartedService
        assertEquals("su.bravavo.android.action.START", intent.action)
        assertEquals(started.configJson, intent.getStringExtra("config_json"))
    }

    @Test
    fun notFoundFailsWithoutCacheWhileServerErrorFallsBackToADayOldCache() {
        val cache = ProfileConverter.convertRaw(link, false)
        val config = config(cache, System.currentTimeMillis() - 2 * 60 * 60 * 1000L)
        server.enqueue(MockResponse().setResponseCode(404))
        assertEquals(404, (refresh(config).exceptionOrNull() as SubscriptionException).httpCode)
        server.enqueue(MockResponse().setResponseCode(503))
        assertEquals(VpnStartResult(cache, false), refresh(config).getOrThrow())
        server.enqueue(MockResponse().setResponseCode(503))
        val stale = config.copy(cachedConfigSavedAtMs = System.currentTimeMillis() - 25 * 60 * 60 * 1000L)
        assertEquals(503, (refresh(stale).exceptionOrNull() as SubscriptionException).httpCode)
    }
}
