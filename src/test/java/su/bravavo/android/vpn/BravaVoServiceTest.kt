/*
 * Runs BravaVoService under Robolectric from the start intent VpnLauncher sends. It follows the
 * service through the status broadcasts and the runtime state file that ServiceTestRig exposes.
 * Each test connects and waits for a status with awaitState. It then checks the foreground
 * notification, the resume file, the probes against the rig's HTTPS server, or one of the stop
 * paths. Every controller built goes into services, so tearDown destroys any still alive before
 * the rig restores the default SSL context. Profiles come from hysteria2 links converted by
 * ProfileConverter.
 */
package su.bravavo.android.vpn

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.service.quicksettings.Tile
import app.bravavo.StorePrefsLambda
import app.bravavo.StoredConfig
import app.profile.ProfileConverter
import app.profile.RuntimeStateStore
import app.profile.VpnLauncher
import app.bravavo.BravaVoStore
import common.editStore
import java.io.File
import java.net.Socket
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService
import su.bravavo.android.MainActivity
import su.bravavo.android.quicksettings.QuickSettingsTileService
import su.bravavo.android.runtime.ConnectionFailure
import su.bravavo.android.runtime.CountrySelection
import su.bravavo.android.runtime.ProfileMetadata
import su.bravavo.android.runtime.RecoveryController
import su.bravavo.android.runtime.RuntimeDiagnostics

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowDnsResolver::class])
class BravaVoServiceTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh rig, broadcast list and probe
     * server slot.
     */
    private val rig = ServiceTestRig()
    private val app = rig.context as Application
    private val services = mutableListOf<ServiceController<BravaVoService>>()
    /**
     * The getter builds the File on each read, so exists() reflects the file at that moment.
     */
    private val resumeFile get() = File(app.filesDir, "vpn_resume.enc")

    @Before
    fun setUp() {
        // Robolectric's prepare then returns null, meaning VPN consent is already given and the
        // service may establish the tunnel.
        ShadowVpnService.setPrepareResult(null)
        // The runtime file names its writer by pid and /proc start time, so the pid is the real one.
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
    }

    @After
    fun tearDown() {
        services.forEach { it.destroy() }
        rig.close()
    }

    /**
     * Converts a raw link, DE by default, into the profile JSON the service expects.
     */
    private fun config(body: String = DE) = ProfileConverter.convertRaw(body, false)

    /** Starts the service with the intent VpnLauncher sends, as Android delivers it. */
    private fun connect(config: String): ServiceController<BravaVoService> {
        // VpnLauncher only queues the start intent on the application. nextStartedService takes it
        // off that queue so it can be delivered by hand.
        VpnLauncher.start(app, config, StoredConfig(SOURCE, "", ""))
        return deliver(shadowOf(app).nextStartedService)
    }

    /**
     * Creates the service, then calls onStartCommand with flags 0 and start id 1. A null intent is
     * how Android restarts a sticky service.
     */
    private fun deliver(intent: Intent?) =
        Robolectric.buildService(BravaVoService::class.java, intent).also { services += it }.create().startCommand(0, 1)

    /** Destroys the service as Android does when its process goes away. */
    private fun finish(controller: ServiceController<BravaVoService>) {
        // Sends no stop intent first, so the service does not stop itself and the resume file
        // stays behind.
        controller.destroy()
        services -= controller
    }

    private fun state() = RuntimeStateStore.readState(app)

    /** Waits for the status broadcast, then checks the runtime file, which is written before it. */
    private fun awaitState(status: String, running: Boolean) {
        // The broadcast is the trigger. Status and running are then compared as one string, so a
        // failure shows both values.
        rig.await("status $status") { rig.statuses().lastOrNull() == status }
        assertEquals("$status $running", state()!!.let { "${it["status"]?.jsonPrimitive?.content} ${it["running"]}" })
    }

    @Test
    fun startGoesForegroundOpensTheTunAndStartsTheStatusClient() {
        val service = connect(config()).get()
        // The foreground notification is up as soon as the start command returns.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Подключение…", notification.extras.getString(Notification.EXTRA_TITLE))
        awaitState("checking", running = true)
        assertTrue(rig.statuses().containsAll(listOf("connecting", "checking")))
        // The resume file exists while the tunnel runs. The stop paths below check that it is
        // removed.
        assertTrue(resumeFile.exists())
        // Broadcasts carrying EXTRA_RX_BYTES come from the status client rather than from state
        // changes.
        rig.await("a status message") { rig.broadcasts.any { it.hasExtra(BravaVoService.EXTRA_RX_BYTES) } }
    }

    @Test
    fun healthProbesTurnConnectedWithLatency() {
        // The VPN network's sockets are plain JVM sockets, so the health probes can reach the
        // rig's probe server.
        rig.addVpnNetwork()
        val server = rig.startProbeServer()
        connect(config())
        rig.await("connected with a fresh latency") {
            rig.broadcasts.any {
                it.getStringExtra(BravaVoService.EXTRA_STATUS) == "connected" &&
                    it.getLongExtra("latency_ms", -1) >= 0 && it.getLongExtra("latency_updated_ms", 0) > 0
            }
        }
        // The probe server records every request, so the first one shows the health probe's
        // User-Agent.
        assertEquals("ROWRAY-HTTPS-Probe/1.1.15", server.takeRequest().getHeader("User-Agent"))
        // The copyable diagnostics read the same runtime file.
        val report = RuntimeDiagnostics.append(app, "health\n")
        // An age of 0 seconds shows the diagnostics read the probe time just written.
        assertTrue(report, report.contains("runtimeStatus=connected\n") && report.contains("probeAgeSeconds=0\n"))
    }

    @Test
    fun failingProbesReconnectAndRequestOneRecovery() {
        // No probe server is started, so every health probe fails. The physical network is there
        // for the recovery request.
        rig.addPhysicalNetwork()
        rig.addVpnNetwork()
        val controller = connect(config())
        awaitState("checking", running = true)
        // The health loop takes its start time after the start's "checking"; its own first status
        // shows it has, and only then does the clock move on.
        rig.await("the health loop's first status") { rig.statuses().count { it == "checking" } > 1 }
        // Past HealthPolicy's startup grace, failures count.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        // After the grace period, the failed probes turn the status to reconnecting.
        rig.await("reconnecting") { rig.statuses().lastOrNull() == "reconnecting" }
        var recover: Intent? = null
        rig.await("a RECOVER intent") {
            // nextStartedService removes each intent it returns, so started intents other than
            // RECOVER are dropped while waiting.
            recover = shadowOf(app).nextStartedService?.takeIf { it.action == RecoveryController.ACTION }
            recover != null
        }
        // Counting before delivery lets the wait below see exactly one more connecting, from the
        // restart.
        val connecting = rig.statuses().count { it == "connecting" }
        // The RECOVER intent goes to the running controller with start id 2, as Android would
        // deliver a second start.
        controller.withIntent(recover).startCommand(0, 2)
        rig.await("the recovery restart") { rig.statuses().count { it == "connecting" } > connecting }
        awaitState("checking", running = true)
    }

    @Test
    fun relayedTrafficReachesTheNotificationAndBroadcast() {
        rig.addVpnNetwork()
        rig.startProbeServer()
        // The target answers once with a 4096-byte body, giving the relay measurable traffic.
        val target = MockWebServer().apply { enqueue(MockResponse().setBody("x".repeat(4096))) }
        // Binding to port 0 gets a free port from the system. The socket is closed at once so the
        // relay inbound can take that port.
        val port = Socket().use { it.bind(null); it.localPort }
        val profile = JSONObject(config())
        // Adds an HTTP proxy inbound on that port. Local clients can then send traffic through the
        // core.
        profile.getJSONArray("inbounds").put(JSONObject("""{"type":"http","tag":"relay","listen":"127.0.0.1","listen_port":$port}"""))
        connect(profile.toString())
        rig.await("connected, with the status client reporting") {
            rig.statuses().lastOrNull() == "connected" && rig.broadcasts.any { it.hasExtra(BravaVoService.EXTRA_RX_BYTES) }
        }
        Socket("127.0.0.1", port).use { socket ->
            socket.getOutputStream().write("CONNECT 127.0.0.1:${target.port} HTTP/1.1\r\n\r\nGET / HTTP/1.1\r\nHost: t\r\n\r\n".toByteArray())
            // Reads up to 4096 bytes, which makes the response pass through the relay.
            socket.getInputStream().readNBytes(4096)
        }
        rig.await("a rate in the notification") {
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .any { it.extras.getString(Notification.EXTRA_TEXT).orEmpty().matches(Regex("↓ [1-9].*/s {3}↑ .+/s")) }
        }
        // The received count exceeds the 4096-byte body, since the headers travel with it.
        assertTrue(rig.broadcasts.any { it.getLongExtra(BravaVoService.EXTRA_RX_BYTES, 0) > 4096 })
        target.shutdown()
    }

    @Test
    fun notificationRevokeAndTileStopTheTunnel() {
        // Three ways to stop: the notification's action, the system revoking the VPN, and the
        // quick-settings tile. Each gets its own fresh connection in the loop below.
        val stops = listOf<(ServiceController<BravaVoService>) -> Unit>(
            { controller ->
                val action = shadowOf(controller.get()).lastForegroundNotification.actions.single()
                assertEquals("Отключить", action.title)
                // The action's PendingIntent is replayed as a start command to the same service.
                controller.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 2)
            },
            { controller -> controller.get().onRevoke() },
            { controller ->
                val tile = Robolectric.buildService(QuickSettingsTileService::class.java).create().get()
                tile.onStartListening()
                // The tile reads the running state and shows itself active.
                assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
                tile.onClick()
                // The tile's click queues an intent for the service, which is delivered as a
                // second start.
                controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            },
        )
        for (stop in stops) {
            val controller = connect(config())
            awaitState("checking", running = true)
            stop(controller)
            awaitState("disconnected", running = false)
            assertFalse(resumeFile.exists())
            // In every case the service ends by stopping itself.
            assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        }
    }

    @Test
    @Config(shadows = [ShadowTilePanel::class])
    fun tileStartsTheStoredLinkOrOpensTheApp() {
        val tile = Robolectric.buildService(QuickSettingsTileService::class.java).create().get()
        // An empty StoredConfig gives the tile nothing to start, so it opens MainActivity.
        runBlocking { editStore(BravaVoStore.dataStore(app), StorePrefsLambda(StoredConfig(), null)) }
        tile.onClick()
        rig.await("the app opened") { ShadowTilePanel.opened != null }
        assertEquals(MainActivity::class.java.name, shadowOf(ShadowTilePanel.opened).savedIntent.component?.className)
        // With a stored link, the tile converts it and sends the START intent with the profile as
        // config_json.
        runBlocking { editStore(BravaVoStore.dataStore(app), StorePrefsLambda(StoredConfig(SOURCE), null)) }
        tile.onClick()
        var start: Intent? = null
        rig.await("a START intent") {
            start = shadowOf(app).nextStartedService?.takeIf { it.action == "su.bravavo.android.action.START" }
            start != null
        }
        // The tile's conversion matches the test's own default conversion of SOURCE.
        assertEquals(config(), start!!.getStringExtra("config_json"))
        // As after the power button, the converted config is cached (and the store is free again).
        rig.await("the config cached") { runBlocking { BravaVoStore(app).load(null).cachedConfigJson } == config() }
    }

    @Test
    fun stickyRestartResumesFromTheResumeFile() {
        // The service is destroyed without a stop, leaving the resume file as a killed process
        // would.
        finish(connect(config()).also { awaitState("checking", running = true) })
        // A null intent is Android's sticky restart. The service must resume from the resume file
        // alone.
        val restarted = deliver(null)
        awaitState("checking", running = true)
        // The subscription source survives the restart.
        assertEquals(SOURCE, restarted.get().activeProfile?.subscriptionUrl)
        // The host from SOURCE does not appear anywhere in the file's text.
        assertFalse(resumeFile.readText().contains("de.example"))

        // An explicit STOP ends the tunnel and deletes the resume file.
        restarted.withIntent(Intent(app, BravaVoService::class.java).setAction("su.bravavo.android.action.STOP")).startCommand(0, 2)
        awaitState("disconnected", running = false)
        assertFalse(resumeFile.exists())
        // With no resume file, a sticky restart stops at once without going foreground.
        val empty = deliver(null).get()
        assertTrue(shadowOf(empty).isStoppedBySelf)
        assertEquals(null, shadowOf(empty).lastForegroundNotification)
    }

    @Test
    fun countryPreflightPicksAReachableCountryOrTheChosenOne() {
        val server = rig.startProbeServer()
        // The country choice is stored per profile identity, which is derived from SOURCE.
        val profileId = ProfileMetadata.identity(SOURCE)
        // Two rounds: "auto" may settle on either country, while an explicit "NL" must give NL.
        for ((choice, expected) in listOf("auto" to setOf("DE", "NL"), "NL" to setOf("NL"))) {
            CountrySelection.choose(app, profileId, choice)
            val probes = server.requestCount
            // Two links, one per line, give a profile with a DE and an NL country.
            val controller = connect(config("$DE\n$NL"))
            awaitState("checking", running = true)
            // The chosen country is read from the profile info file the service writes.
            val selected = JSONObject(File(app.filesDir, "rowray-profile-info.json").readText()).getString("selectedCountry")
            assertTrue(selected in expected)
            // "auto" probes every country through its local CONNECT proxy; a chosen one is not probed.
            assertEquals(choice == "auto", server.requestCount > probes)
            finish(controller)
        }
        // The first recorded request comes from the "auto" round's country probe.
        assertEquals("ROWRAY-Country-Probe/1.1.15", server.takeRequest().getHeader("User-Agent"))
        // FR is not in the profile, so the start ends in error rather than falling back to another
        // country.
        CountrySelection.choose(app, profileId, "FR")
        connect(config("$DE\n$NL"))
        awaitState("error", running = false)
        val phase = state()!!["phase"]!!.jsonPrimitive.content
        assertEquals("country_unavailable", phase)
        assertTrue(ConnectionFailure.message(phase).startsWith("Выбранной страны сейчас нет"))
    }

    @Test
    fun blankOrRejectedConfigsEndInError() {
        // An empty config fails before the service goes foreground.
        val blank = connect("").get()
        awaitState("error", running = false)
        assertTrue(shadowOf(blank).isStoppedBySelf)
        assertEquals(null, shadowOf(blank).lastForegroundNotification)

        // Relabelling the outbound as shadowsocks produces a profile the core refuses at start.
        connect(config().replace("\"hysteria2\"", "\"shadowsocks\""))
        // The broadcast list still holds the first error, so two errors mark the second failure.
        rig.await("error after the core refused") { rig.statuses().count { it == "error" } == 2 }
        val phase = state()!!["phase"]!!.jsonPrimitive.content
        assertEquals("tun_start", phase)
        assertTrue(ConnectionFailure.message(phase).startsWith("Не удалось запустить VPN-туннель"))
    }

    private companion object {
        const val SOURCE = "hysteria2://secret@de.example:443#DE"
        /**
         * DE is SOURCE itself, so the default config and the stored source describe the same link.
         */
        const val DE = SOURCE
        const val NL = "hysteria2://secret@nl.example:443#NL"
    }
}
