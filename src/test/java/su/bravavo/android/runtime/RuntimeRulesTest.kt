/*
 * Unit-tests runtime rules under Robolectric. It covers strict parsing of subscription URLs into
 * token, base and status path, and country selection over outbound tags, including how freezing a
 * config down to one outbound keeps the selector and route rules consistent. It also covers the
 * health policy's status and probe-delay timeline, the recovery controller's restart after
 * repeated probe failures with a one-time accept and a backoff, and the per-profile metadata files
 * written from a subscription. Each test feeds fixed inputs and asserts exact outputs, traced on
 * the numbers used.
 */
package su.bravavo.android.runtime

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import app.profile.ProfileConverter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import su.bravavo.android.sync.RoutingConfig
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RuntimeRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A token 43 characters long, the length the valid URLs below carry.
     */
    private val token = "A".repeat(43)

    @Test
    fun subscriptionUrlsAreValidatedStrictly() {
        val url = "https://subscription.example:9443/sub/$token"
        // The token is the path segment after /sub/ in an https URL on port 9443.
        assertEquals(token, RowraySubscription.token(url))
        assertEquals(RowraySubscription.BASE, RowraySubscription.base(url))
        // The IP-address host maps to IP_BASE rather than BASE.
        assertEquals(RowraySubscription.IP_BASE, RowraySubscription.base("https://203.0.113.10:9443/sub/$token"))
        // Rejected in order: plain http, a missing port, a query string, a short token and another
        // host.
        for (bad in listOf("http://subscription.example:9443/sub/$token", "https://subscription.example/sub/$token",
                "$url?x=1", "https://subscription.example:9443/sub/short", "https://other.example:9443/sub/$token")) {
            assertNull(bad, RowraySubscription.token(bad))
        }
        // BASE uses the query form ending in token=, while another base gets the path form ending
        // in a slash.
        assertEquals("/api/android/status?token=", RowraySubscription.statusPath(RowraySubscription.BASE))
        assertEquals("/api/android/status/", RowraySubscription.statusPath("https://status.example"))
    }

    @Test
    fun countryPolicyFiltersPicksAndFreezes() {
        val tags = listOf("rowray-DE-1", "rowray-NL-1", "rowray-DE-2", "direct")
        assertEquals(listOf("rowray-DE-1", "rowray-DE-2"), CountryPolicy.candidates(tags, "DE"))
        assertEquals(tags, CountryPolicy.candidates(tags, "auto"))
        // Negative latencies are skipped and the lowest remaining one wins: a gives 120, b gives
        // -1, c gives 80, so c is picked.
        assertEquals("c", CountryPolicy.fastest(listOf("a", "b", "c"), longArrayOf(120, -1, 80)))
        // A result verified without a metric still beats a failed -1; with only -1 values the
        // result is null.
        assertEquals("b", CountryPolicy.fastest(listOf("a", "b"), longArrayOf(-1, CountryPolicy.VERIFIED_WITHOUT_METRIC)))
        assertNull(CountryPolicy.fastest(listOf("a"), longArrayOf(-1)))

        val config = """{"outbounds":[{"type":"hysteria2","tag":"rowray-DE-1"},{"type":"hysteria2","tag":"rowray-NL-1"},
            {"type":"direct","tag":"direct"},{"type":"selector","tag":"proxy","outbounds":["rowray-DE-1","rowray-NL-1"]}]}"""
        // Freezing on NL drops the other proxy outbound but keeps direct and the selector.
        val outbounds = JSONObject(CountryPolicy.freeze(config, "rowray-NL-1")).getJSONArray("outbounds")
        assertEquals(listOf("rowray-NL-1", "direct", "proxy"), (0 until outbounds.length()).map { outbounds.getJSONObject(it).getString("tag") })
        // The proxy selector, now at index 2, is given the chosen outbound as its default.
        assertEquals("rowray-NL-1", outbounds.getJSONObject(2).getString("default"))
        // Freezing on a tag that the config lacks throws.
        assertTrue(runCatching { CountryPolicy.freeze(config, "rowray-FR-1") }.isFailure)

        // In compatibility mode the route rules also name the smart-direct outbound, which stays.
        val smart = JSONObject(ProfileConverter.convertRaw("hysteria2://s@de.example:443#DE\nhysteria2://s@nl.example:443#NL", true))
        val chosen = smart.getJSONArray("outbounds").let { all -> (0 until all.length()).map { all.getJSONObject(it) } }
            .single { it.optString("tag") == "proxy" }.getJSONArray("outbounds").getString(1)
        val frozen = JSONObject(CountryPolicy.freeze(smart.toString(), chosen))
        val kept = frozen.getJSONArray("outbounds").let { all -> (0 until all.length()).map { all.getJSONObject(it).getString("tag") } }
        val rules = frozen.getJSONObject("route").getJSONArray("rules")
        val named = (0 until rules.length()).mapNotNull { rules.getJSONObject(it).optString("outbound").ifEmpty { null } }
        // Every outbound that a route rule names must survive the freeze, including
        // RoutingConfig.DIRECT.
        assertTrue("$named in $kept", RoutingConfig.DIRECT in named && kept.containsAll(named))
    }

    @Test
    fun healthPolicyGraceThenReconnecting() {
        // Failures at 1_000 and 9_000 ms leave the status at checking; the one at 9_500 turns it
        // to reconnecting.
        val policy = HealthPolicy(0)
        policy.record(false, "tun", 1_000)
        assertEquals("checking", policy.status())
        assertFalse(policy.countForRecovery())
        // The probe delay grows with the state: 250 ms while checking, 2_000 ms while reconnecting
        // and 10_000 ms once connected.
        assertEquals(250L, policy.delay(1_000))
        policy.record(false, "tun", 9_000)
        assertEquals("checking", policy.status())
        policy.record(false, "tun", 9_500)
        assertEquals("reconnecting", policy.status())
        assertEquals(2_000L, policy.delay(9_500))
        policy.record(true, "tun", 10_000)
        assertEquals("connected", policy.status())
        assertEquals(10_000L, policy.delay(10_000))
    }

    @Test
    fun recoveryRequestsRestartAfterThreeFailuresWithBackoffAndAcceptsOnce() {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
        // The active network gets INTERNET, NOT_SUSPENDED and an interface name, giving the
        // controller a network to judge.
        shadowOf(manager).setLinkProperties(network, LinkProperties().apply { interfaceName = "lo" })
        RecoveryController.reset(context)
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())

        // Two failed probes start nothing; the third starts the recovery service.
        repeat(2) { RecoveryController.onProbe(context, false, "config") }
        assertNull(app.nextStartedService)
        RecoveryController.onProbe(context, false, "config")
        val intent = app.nextStartedService
        assertEquals(RecoveryController.ACTION, intent.action)
        assertTrue(RecoveryController.accept(context, intent, "config", true))
        // The same restart intent is accepted only once.
        assertFalse(RecoveryController.accept(context, intent, "config", true))

        // Three more failures right after a restart are held back; after the clock moves 31 s,
        // three failures trigger a restart again.
        repeat(3) { RecoveryController.onProbe(context, false, "config") }
        assertNull(app.nextStartedService)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        repeat(3) { RecoveryController.onProbe(context, false, "config") }
        assertEquals(RecoveryController.ACTION, app.nextStartedService.action)
    }

    @Test
    fun profileMetadataRecordsCountriesAndExpiry() {
        val profile = "https://subscription.example:9443/sub/$token"
        val body = "hysteria2://a@h1:443#Server-DE\nhysteria2://b@h2:443#Server-NL\n"
        ProfileMetadata.select(context, profile, """{"outbounds":[{"tag":"rowray-DE-1"}]}""")
        // The expire value in the header becomes expiresAtSeconds 1_900_000_000 of kind fixed, and
        // the two links in the body make the profile multiLocation.
        ProfileMetadata.recordSubscription(context, profile, "upload=0; expire=1900000000", body, null, null)
        val id = ProfileMetadata.identity(profile)
        val stored = JSONObject(File(context.filesDir, "rowray-profile-$id.json").readText())
        assertTrue(stored.getBoolean("multiLocation"))
        assertEquals(1_900_000_000L, stored.getLong("expiresAtSeconds"))
        assertEquals("fixed", stored.getString("expiryKind"))
        // The current-profile file takes its country from the config selected earlier, the DE
        // outbound.
        val current = JSONObject(File(context.filesDir, "rowray-profile-info.json").readText())
        assertEquals("DE", current.getString("countryCode"))
        assertEquals("Германия", current.getString("name"))
    }
}
