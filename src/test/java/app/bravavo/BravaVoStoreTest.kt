package app.bravavo

import app.bravavo.StorePrefsLambda
import app.bravavo.StoredConfig
import common.editStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BravaVoStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings = BravaVoStore(context)
    private val token = "A".repeat(43)
    private val link = "https://provider.example/sub/$token"

    private suspend fun store(config: StoredConfig) {
        editStore(BravaVoStore.dataStore(context), StorePrefsLambda(config, null))
    }

    @Test
    fun resetKeepsTheTwoTogglesAndDropsLinkAndCache() = runBlocking {
        store(StoredConfig(link, token, "https://provider.example", true, true, "{}", link, 1L))
        settings.resetSiteConfig()
        assertEquals(StoredConfig(vpnDisclosureAccepted = true, smartRoutingEnabled = true), settings.load(null))
    }

    @Test
    fun fetchedConfigIsCachedOnlyWhileItsLinkIsStored() = runBlocking {
        val config = StoredConfig(link, token, "https://provider.example")
        store(config)
        settings.saveImportedConfig(config.copy(subscriptionUrl = "https://provider.example/sub/" + "B".repeat(43)), "{\"b\":1}")
        assertEquals(config, settings.configFlow.first())
        settings.saveImportedConfig(config, "{}")
        val cached = settings.configFlow.first()
        assertEquals(listOf("{}", link), listOf(cached.cachedConfigJson, cached.cachedConfigUrl))
    }
}
