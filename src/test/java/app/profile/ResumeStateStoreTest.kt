package app.profile

import app.bravavo.StoredConfig
import jsontools.normalizeJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import su.bravavo.android.vpn.BravaVoService

@RunWith(RobolectricTestRunner::class)
class ResumeStateStoreTest {
    @Test
    fun resumeFileRoundTripsAndIsNotPlainText() {
        val store = ResumeStateStore(Robolectric.buildService(BravaVoService::class.java).create().get())
        store.write("{\"outbounds\":[]}", StoredConfig("https://provider.example/sub/x", "secret-token", "https://status.example"))
        val text = String(store.stateFile.readFully(), Charsets.UTF_8)
        assertFalse(text.contains("secret-token") || text.contains("outbounds"))
        val restored = Json.parseToJsonElement(normalizeJson(text)).jsonObject
        assertEquals(
            listOf("{\"outbounds\":[]}", "https://provider.example/sub/x", "secret-token", "https://status.example"),
            listOf("config", "url", "token", "statusBase").map { ResumeStateStore.stringField(restored, it) },
        )
    }
}
