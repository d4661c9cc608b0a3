package app.profile

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import su.bravavo.android.sync.RoutingConfig

@RunWith(RobolectricTestRunner::class)
class ProfileConverterTest {
    private val server = MockWebServer()
    private val link = "hysteria2://secret@nl.hy.example:443/?sni=nl.hy.example#NL"

    @After
    fun stop() = server.shutdown()

    private fun fetch(body: String, smartRouting: Boolean = false): Result<String> = runBlocking {
        server.enqueue(MockResponse().setBody(body))
        ProfileConverter.fetch(server.url("/sub").toString(), smartRouting, emptyMap(), ProfileConverter.httpClient)
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    @Test
    fun oneHysteria2LinkBecomesTunAndProxyConfigThatCountsAsUsable() {
        val json = fetch(link).getOrThrow()
        val config = JSONObject(json)
        val tun = config.getJSONArray("inbounds").getJSONObject(0)
        assertEquals(listOf("tun", RoutingConfig.TUN_TAG), listOf(tun.getString("type"), tun.getString("tag")))
        val proxy = config.getJSONArray("outbounds").objects().single { it.getString("tag") == "proxy" }
        assertEquals(listOf("hysteria2", "nl.hy.example"), listOf(proxy.getString("type"), proxy.getString("server")))
        assertTrue(ProfileConverter.isUsableConfig(json, false))
    }

    @Test
    fun multiCountrySubscriptionBecomesProxySelector() {
        val body = "$link\nhysteria2://secret@de.hy.example:443/?sni=de.hy.example#Germany%20DE\n"
        val outbounds = JSONObject(fetch(body).getOrThrow()).getJSONArray("outbounds").objects()
        val selector = outbounds.single { it.getString("tag") == "proxy" }
        assertEquals("selector", selector.getString("type"))
        assertEquals("[\"rowray-NL-0\",\"rowray-DE-1\"]", selector.getJSONArray("outbounds").toString())
        assertEquals(listOf("hysteria2", "hysteria2"), outbounds.filter { it.getString("tag").startsWith("rowray-") }.map { it.getString("type") })
    }

    @Test
    fun smartRoutingChangesRouteRulesAndTheCacheCheck() {
        val on = fetch(link, smartRouting = true).getOrThrow()
        val off = ProfileConverter.convertRaw(link, false)
        val rules = { json: String -> JSONObject(json).getJSONObject("route").getJSONArray("rules").toString() }
        assertNotEquals(rules(off), rules(on))
        assertTrue(rules(on).contains("rowray-smart-direct"))
        assertEquals(listOf(true, false, true, false), listOf(
            ProfileConverter.isUsableConfig(on, true), ProfileConverter.isUsableConfig(on, false),
            ProfileConverter.isUsableConfig(off, false), ProfileConverter.isUsableConfig(off, true),
        ))
    }

    @Test
    fun oversizedSubscriptionIsRefused() {
        val result = fetch(link + "\n" + "#".repeat(1024 * 1024))
        assertEquals("Subscription exceeds size limit", result.exceptionOrNull()?.message)
    }
}
