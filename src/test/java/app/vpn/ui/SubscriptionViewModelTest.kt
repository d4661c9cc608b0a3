/*
 * Drives SubscriptionViewModel under Robolectric the way MainActivity does. Each test writes a
 * StoredConfig through the store's edit lambdas, creates the activity and takes its view model. It
 * then feeds the view model link input, clicks, runtime broadcasts or a mock status server, and
 * checks uiState, the persisted store and the services the app started. The store,
 * ConnectionStats, shadow connectivity and started-service queue are process-wide, so reset puts
 * them back to a disconnected, online state before each test and close drains pending store edits
 * after it. open must run before collectEvents, which uses the activity open created, and every
 * wait idles the main looper because the view model and store edits do work there.
 */
package app.vpn.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.AtomicFile
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import app.bravavo.ConnectionState
import app.bravavo.ResetPrefsLambda
import app.bravavo.StorePrefsLambda
import app.bravavo.StoredConfig
import app.profile.ConnectionStats
import app.profile.ProfileConverter
import app.profile.RuntimeStateStore
import app.bravavo.BravaVoStore
import common.editStore
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess
import su.bravavo.android.MainActivity
import su.bravavo.android.runtime.ConnectionFailure

/** The view model's jobs, called as the screen calls them. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A hysteria2 link that ProfileConverter turns into the config JSON that the start and import
     * tests expect.
     */
    private val link = "hysteria2://secret@vpn.example:443"
    /**
     * Compared with the action of each service intent the view model starts; the STOP action below
     * is used the same way.
     */
    private val start = "su.bravavo.android.action.START"
    private val stop = "su.bravavo.android.action.STOP"
    private lateinit var screen: ActivityController<MainActivity>

    /**
     * Runs before every test, so the view model factory and the connection state never carry over
     * from the previous one.
     */
    @Before
    fun reset() {
        // The default factory keeps the first test's Application for good; a real process has one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
        // The core's state is process-wide; every test starts disconnected with ordinary internet.
        ConnectionStats.disconnect()
        internet(true)
    }

    @After
    fun close() {
        screen.destroy()
        // A store edit runs its transform on the caller's (main) thread; left queued, it would hold
        // the process-wide store for the next test. Edits run in order, so one more ending means all did.
        val drained = AtomicBoolean()
        GlobalScope.launch(Dispatchers.IO) { BravaVoStore.dataStore(app).updateData { it }; drained.set(true) }
        // waitFor idles the main looper, and that is what lets the queued transforms, and this
        // last edit, actually run; without it the flag would never be set.
        waitFor { drained.get() }
    }

    /**
     * Switches the shadow ConnectivityManager between two states: no networks at all, or the
     * active network reporting Wi-Fi with the INTERNET capability. The no-network test checks the
     * view model's refusal against the first state.
     */
    private fun internet(on: Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // clearAllNetworks returns Unit, so returning its result simply ends the function for the
        // offline case.
        if (!on) return shadowOf(connectivity).clearAllNetworks()
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Stores the config as the app does, then opens the screen's view model. */
    private fun open(config: StoredConfig): SubscriptionViewModel {
        runBlocking {
            // The reset runs first, so the store holds only the new config and no values left by
            // an earlier test.
            editStore(BravaVoStore.dataStore(app), ResetPrefsLambda(2, null))
            editStore(BravaVoStore.dataStore(app), StorePrefsLambda(config, null))
        }
        // Only create() is driven; the activity is never started or resumed, which is enough to
        // build its view model.
        screen = Robolectric.buildActivity(MainActivity::class.java).create()
        val viewModel = MainActivity.viewModelOf(screen.get())
        // Comparing the config as well as isConfigLoaded rejects an earlier state that was loaded
        // before this test's write arrived.
        waitFor { viewModel.uiState.value.isConfigLoaded && viewModel.uiState.value.config == config }
        // A config without a usable source makes the view model stop the VPN; that is not the test's.
        shadowOf(app).clearStartedServices()
        return viewModel
    }

    /** The screen's side: VPN-permission events go to the system dialog, its result to the handler. */
    private fun collectEvents(viewModel: SubscriptionViewModel) {
        val activity = screen.get()
        val pending = mutableStateOf<Any?>(null)
        // The handler gets the shared pending slot and a snapshot of uiState taken now; later
        // uiState changes do not reach this copy.
        val handler = VpnPermissionResultHandler(activity, pending, mutableStateOf(viewModel.uiState.value))
        // Results delivered with receiveResult for the intent this launcher starts come back
        // through this callback to the handler.
        val launcher = activity.activityResultRegistry.register("vpn", ActivityResultContracts.StartActivityForResult()) { handler(it) }
        // Collection runs in viewModelScope, so it ends when the view model is cleared along with
        // the destroyed activity.
        viewModel.viewModelScope.launch { viewModel.events.collect(VpnPermissionEventCollector(app, launcher, activity, pending)) }
    }

    /**
     * Reads what is persisted right now from a fresh store object, independent of the view model's
     * own copy in uiState.
     */
    private fun stored() = runBlocking { BravaVoStore(app).configFlow.first() }

    /**
     * Polls every 10 ms for at most 10 s, idling the main looper each round so posted work and
     * flow emissions run; on timeout check throws IllegalStateException("condition not met").
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Pops the started service off the queue, so consecutive calls return consecutive starts, for
     * example two STOPs in the access test.
     */
    private fun nextServiceAction(): String? {
        waitFor { shadowOf(app).peekNextStartedService() != null }
        return shadowOf(app).nextStartedService.action
    }

    @Test
    fun saveAndStartStoresTheLinkAndStartsTheServiceAfterVpnPermission() {
        val viewModel = open(StoredConfig())
        collectEvents(viewModel)
        viewModel.onLinkChanged(link)
        viewModel.onSaveAndStartClicked()
        // Android has not allowed the VPN yet, so its dialog opens and nothing starts before it.
        waitFor { shadowOf(screen.get()).peekNextStartedActivityForResult() != null }
        // Taking the request off the queue keeps its intent; receiveResult below replays it as an
        // allowed dialog.
        val dialog = shadowOf(screen.get()).nextStartedActivityForResult
        assertEquals(link, stored().subscriptionUrl)
        // The link is already saved, yet no service has started while the permission is still
        // pending.
        assertNull(shadowOf(app).peekNextStartedService())
        // Once the stored link has loaded, the engine's state shows instead of NoConfig.
        waitFor { viewModel.uiState.value.config.subscriptionUrl == link }
        assertEquals(ConnectionState.Disconnected, viewModel.uiState.value.engineStatus)
        shadowOf(screen.get()).receiveResult(dialog.intent, Activity.RESULT_OK, null)
        waitFor { shadowOf(app).peekNextStartedService() != null }
        val service = shadowOf(app).nextStartedService
        assertEquals(start, service.action)
        // The START intent carries exactly the JSON that convertRaw(link, false) produces, under
        // the config_json extra.
        assertEquals(ProfileConverter.convertRaw(link, false), service.getStringExtra("config_json"))
    }

    @Test
    fun saveAndStartRefusesUnparsableInputAndNoNetwork() {
        val viewModel = open(StoredConfig())
        viewModel.onLinkChanged("not a link")
        viewModel.onSaveAndStartClicked()
        // The message is asserted without waiting, so rejecting unparsable input happens
        // synchronously inside the click.
        assertEquals("Вставьте полную HTTPS-ссылку подписки или поддерживаемую ссылку конфигурации.", viewModel.uiState.value.message)
        internet(false)
        viewModel.onLinkChanged(link)
        viewModel.onSaveAndStartClicked()
        // The network check finishes later, so the test waits until the first message is replaced
        // before asserting the new one.
        waitFor { !viewModel.uiState.value.message.startsWith("Вставьте") }
        assertEquals("На телефоне нет обычного интернета. Подключите Wi-Fi или мобильную сеть и повторите.", viewModel.uiState.value.message)
        // An empty subscriptionUrl shows that nothing was stored when the network was missing.
        assertEquals("", stored().subscriptionUrl)
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun runtimeBroadcastsMoveStateAndTrafficAndShowThePhaseOfAnError() {
        val viewModel = open(StoredConfig(subscriptionUrl = link))
        app.sendBroadcast(
            Intent("su.bravavo.android.action.RUNTIME_STATE").setPackage(app.packageName)
                .putExtra("status", "connected").putExtra("rx_bytes", 4096L).putExtra("tx_bytes", 1024L),
        )
        // Two separate waits, because the status and the traffic counters are checked as different
        // uiState fields.
        waitFor { viewModel.uiState.value.engineStatus == ConnectionState.Connected }
        waitFor { viewModel.uiState.value.traffic.rxBytes == 4096L }
        assertEquals(1024L, viewModel.uiState.value.traffic.txBytes)
        // The service writes its phase to the runtime file before it broadcasts the error.
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        // The phase field carries tun_start; the status, pid, process start time and a current
        // elapsedRealtime describe the running process alongside it.
        val state = """{"status":"error","running":false,"phase":"tun_start","updated":${SystemClock.elapsedRealtime()},""" +
            """"pid":${Process.myPid()},"processStart":"${RuntimeStateStore.readProcessStartTime(Process.myPid())}"}"""
        // Writes through AtomicFile's startWrite and finishWrite, so the file is complete before
        // the broadcast below is sent.
        AtomicFile(File(app.filesDir, "secray_runtime_v2.json")).run { startWrite().also { it.write(state.toByteArray()); finishWrite(it) } }
        app.sendBroadcast(Intent("su.bravavo.android.action.RUNTIME_STATE").setPackage(app.packageName).putExtra("status", "error"))
        waitFor { viewModel.uiState.value.engineStatus == ConnectionState.Error }
        // The screen message is whatever ConnectionFailure.message maps tun_start to, taken from
        // the file rather than from the broadcast, which carries only the status.
        assertEquals(ConnectionFailure.message("tun_start"), viewModel.uiState.value.message)
    }

    @Test
    fun inactiveAccessStopsTheVpnWithTheServersMessageOrTheDefault() {
        val server = MockWebServer()
        // Two queued replies: the first has a server message, and the second has one that is only
        // a space, which must fall back to the default text.
        server.enqueue(MockResponse().setBody("""{"active":false,"message":"Баланс исчерпан."}"""))
        server.enqueue(MockResponse().setBody("""{"active":false,"message":" "}"""))
        val base = server.url("/").toString()
        // The token and statusBaseUrl in the config are what form the request path checked below.
        val viewModel = open(StoredConfig(subscriptionUrl = "https://provider.example/sub/abc", publicToken = "abc", statusBaseUrl = base))
        waitFor { viewModel.uiState.value.message == "Баланс исчерпан." }
        assertEquals(stop, nextServiceAction())
        assertEquals("/api/android/status/abc", server.takeRequest().path)
        // The next check comes after the poll interval the server asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitFor { viewModel.uiState.value.message == "Доступ остановлен. Пополните баланс в личном кабинете." }
        assertEquals(stop, nextServiceAction())
        server.shutdown()
    }

    @Test
    fun importOnlyChecksAndStoresTheConfigWithoutConnecting() {
        val viewModel = open(StoredConfig())
        // importConfig is called directly with the target config; it must convert and cache the
        // link but start no service.
        SubscriptionViewModel.importConfig(viewModel, StoredConfig(subscriptionUrl = link), 0)
        // Waiting on both the cached JSON and a cleared busy flag makes sure the import has
        // finished, not merely begun.
        waitFor { viewModel.uiState.value.config.cachedConfigJson.isNotEmpty() && !viewModel.uiState.value.isBusy }
        assertEquals(link, viewModel.uiState.value.linkInput)
        assertFalse(viewModel.uiState.value.isBusy)
        // The cached URL and JSON are checked in the persisted store, not only in uiState.
        assertEquals(link, stored().cachedConfigUrl)
        assertEquals(ProfileConverter.convertRaw(link, false), stored().cachedConfigJson)
        assertNull(shadowOf(app).peekNextStartedService())
    }
}
