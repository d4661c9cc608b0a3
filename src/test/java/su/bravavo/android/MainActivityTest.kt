/*
 * Drives MainActivity through the Compose test rule as a user would: typing and pasting a link,
 * the power button with the VPN permission dialog, the server card's country choice, the settings
 * panel and the first-start prompts. The screen follows BravaVoStore, so tests switch it to the
 * dashboard by writing a StoredConfig rather than through the UI. The service side is imitated
 * with RUNTIME_STATE broadcasts and a runtime file, and started activities and services are read
 * from Robolectric's shadow queues. setUp runs after the rule has launched the activity, so each
 * test begins with an empty stored config pushed into an already open screen.
 */
package su.bravavo.android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.graphics.drawable.Icon
import android.os.Process
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertTextContains
import app.bravavo.BravaVoStore
import app.bravavo.StorePrefsLambda
import app.bravavo.StoredConfig
import app.profile.RuntimeStateStore
import common.editStore
import java.io.File
import java.util.concurrent.Executor
import java.util.function.Consumer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess
import su.bravavo.android.quicksettings.QuickSettingsTileService
import su.bravavo.android.runtime.CountrySelection
import su.bravavo.android.runtime.ProfileMetadata
import su.bravavo.android.vpn.BravaVoService

/** The main screen's jobs, driven as a user does. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, because rule.activity is only available while the rule is running a test.
     */
    private val app: Application get() = rule.activity.application
    private val link = "trojan://secret@vpn.example:443?sni=vpn.example#Test"

    /** Stores [config] as the link entry would; the screen follows the store. */
    private fun store(config: StoredConfig) {
        runBlocking { editStore(BravaVoStore.dataStore(app), StorePrefsLambda(config, null)) }
    }

    /**
     * Matches text by substring for up to 5 s, so it also waits for text produced asynchronously.
     */
    private fun waitForText(text: String): Unit = rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** What the service broadcasts to the screen. */
    private fun runtime(status: String, extras: Intent.() -> Unit = {}) {
        // setPackage keeps the broadcast inside the app; extras lets a caller add counters or
        // latency values to the same intent.
        app.sendBroadcast(Intent("su.bravavo.android.action.RUNTIME_STATE").setPackage(app.packageName).putExtra("status", status).apply(extras))
    }

    private fun openSettings() {
        rule.onNodeWithContentDescription("Настройки").performClick()
    }

    /** A fresh install: no link stored, an ordinary network, the app's own receiver permission. */
    @Before
    fun setUp() {
        store(StoredConfig())
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        // Grants the app its own non-exported receiver permission, so broadcasts from runtime()
        // can pass a receiver guarded by it.
        shadowOf(app).grantPermissions(app.packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION")
    }

    @Test
    fun linkEntryTypesPastesRejectsAndCancelsReplacing() {
        rule.onNode(hasSetTextAction()).performTextInput("not a link")
        rule.onNodeWithText("Добавить").performClick()
        waitForText("Вставьте полную HTTPS-ссылку")
        // The clip has surrounding spaces and a newline; the field is then only checked to contain
        // the link.
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("link", "  $link \n"))
        rule.onNodeWithText("Вставить").performClick()
        rule.onNode(hasSetTextAction()).assertTextContains(link)
        store(StoredConfig(link))
        waitForText("Отключено")
        openSettings()
        rule.onNodeWithText("Заменить ссылку").performClick()
        rule.onNodeWithText("Отмена").performClick()
        // After cancelling the replace, the link-entry button must disappear again and the
        // dashboard return.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Добавить")).fetchSemanticsNodes().isEmpty() }
        waitForText("Отключено")
    }

    @Test
    fun powerButtonConnectsAndDisconnects() {
        store(StoredConfig(link))
        waitForText("Отключено")
        // hasText("", substring = true) matches every node that has any text, so its negation
        // keeps clickable nodes without text or the settings description, which is the power
        // button.
        val power = rule.onNode(hasClickAction() and !hasContentDescription("Настройки") and !hasText("", substring = true))
        power.performClick()
        // The VPN dialog comes after the notification-permission request of the first start.
        val activity = shadowOf(rule.activity)
        var dialog: Intent? = null
        rule.waitUntil(5_000) {
            // Pops started activities until the queue is empty, skipping the
            // notification-permission request, and keeps the first other one as the VPN dialog.
            dialog = generateSequence { activity.nextStartedActivityForResult }.map { it.intent }.firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
            dialog != null
        }
        activity.receiveResult(dialog, Activity.RESULT_OK, null)
        // Drains the started-service queue until a START intent is found, or tries again on the
        // next poll.
        rule.waitUntil(10_000) { generateSequence { shadowOf(app).nextStartedService }.any { it.action == "su.bravavo.android.action.START" } }
        waitForText("Подключение…")
        runtime("checking")
        waitForText("Проверка подключения")
        runtime("connected") { putExtra("rx_bytes", 2048L); putExtra("tx_bytes", 1024L) }
        waitForText("Подключено")
        // 2048 received bytes are shown as 2,00 KB, that is 2048 / 1024 written with two decimals.
        waitForText("2,00 KB")
        power.performClick()
        rule.waitUntil(5_000) { generateSequence { shadowOf(app).nextStartedService }.any { it.action == "su.bravavo.android.action.STOP" } }
        runtime("disconnected")
        waitForText("Отключено")
    }

    @Test
    fun serverCardShowsCountryAndLatencyAndStoresTheChosenCountry() {
        store(StoredConfig(link))
        // Records a profile whose config has a DE outbound and an NL outbound, which gives the
        // card its country choice.
        ProfileMetadata.select(app, link, """{"outbounds":[{"tag":"rowray-DE-1"},{"tag":"rowray-NL-2"}]}""")
        val card = waitForView { it.contentDescription?.startsWith("Авто · выбор страны ▾") == true }
        // The latency comes with a current elapsedRealtime timestamp, so the card is given a fresh
        // value of 120 ms.
        runtime("connected") { putExtra("latency_ms", 120L); putExtra("latency_updated_ms", SystemClock.elapsedRealtime()) }
        // Checking identity with === shows the same card view updated in place rather than being
        // replaced.
        waitForView { it === card && card.contentDescription.contains("отклик HTTPS через VPN 120 миллисекунд") }
        runtime("disconnected")
        rule.waitForIdle()
        card.performClick()
        // Item 1 of the dialog is the DE entry, as the stored choice asserted below confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("DE", CountrySelection.choice(app, ProfileMetadata.identity(link)))
        // The flag is the TextView at the first child of the card's first child.
        val flag = { view: View -> ((view as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as TextView }
        assertEquals("🇩🇪", flag(waitForView { it.contentDescription?.startsWith("Германия") == true }).text)
        // A card attached while the runtime file says connected shows the country in use, not the
        // idle choice's flag.
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        File(app.filesDir, "secray_runtime_v2.json").writeText("""{"status":"connected","running":true,"pid":${Process.myPid()},""" +
            """"processStart":"${RuntimeStateStore.readProcessStartTime(Process.myPid())}"}""")
        // Recreating the activity attaches a new card while the file reports connected; that card
        // shows the globe instead of the chosen country's flag.
        rule.activityRule.scenario.recreate()
        assertEquals("🌐", flag(waitForView { it.contentDescription?.startsWith("Германия") == true }).text)
    }

    @Test
    fun settingsPanelJobs() {
        store(StoredConfig(link))
        waitForText("Отключено")
        openSettings()
        rule.onNodeWithText("Режим совместимости").performClick()
        waitForText("Режим совместимости будет применён")
        // Compatibility mode is persisted as smartRoutingEnabled, which is checked by reloading
        // the store.
        rule.waitUntil(5_000) { runBlocking { BravaVoStore(app).load(null).smartRoutingEnabled } }
        rule.onNodeWithText("Обновить конфигурацию").performClick()
        waitForText("Конфигурация обновлена.")
        assertEquals(link, runBlocking { BravaVoStore(app).load(null).cachedConfigUrl })
        rule.onNodeWithText("Личный кабинет").performClick()
        // The personal account entry starts an ACTION_VIEW activity.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        rule.onNodeWithText("Удалить конфигурацию").performClick()
        waitForText("Конфигурация удалена.")
        rule.onNodeWithText("Добавить").assertExists()
        // The STOP the deletion sends reaches the service, which writes the runtime file.
        val stop = generateSequence { shadowOf(app).nextStartedService }.first { it.action == "su.bravavo.android.action.STOP" }
        // Runs the real BravaVoService with that STOP intent; it stopping itself means the runtime
        // file was written.
        val service = Robolectric.buildService(BravaVoService::class.java, stop).create().startCommand(0, 1).get()
        rule.waitUntil(5_000) { shadowOf(service).isStoppedBySelf }
        openSettings()
        rule.onNodeWithText("Скопировать диагностику").performClick()
        val report = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The copied diagnostics begin with the last message and include the runtime status the
        // service wrote.
        assertTrue(report, report.startsWith("Конфигурация удалена.\n") && report.contains("runtimeStatus=disconnected\n"))
        rule.onNodeWithText("Готово").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Готово")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    @Config(shadows = [TileRequests::class])
    fun firstStartAsksForNotificationsAndOffersTheTile() {
        rule.waitForIdle()
        // The only requested permission is POST_NOTIFICATIONS.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(rule.activity).lastRequestedPermission?.requestedPermissions?.toList())
        assertEquals(QuickSettingsTileService::class.java.name, TileRequests.requested?.className)
    }

    /** Records the tile the app asks the status bar to add. */
    @Implements(StatusBarManager::class)
    class TileRequests {
        @Implementation
        fun requestAddTileService(tile: ComponentName, label: CharSequence, icon: Icon, executor: Executor, callback: Consumer<Int>) {
            requested = tile
        }

        companion object {
            /**
             * Static and never cleared, so it holds the last tile requested in this test process.
             */
            var requested: ComponentName? = null
        }
    }

    /** Waits for a view of the screen that matches [predicate]. */
    private fun waitForView(predicate: (View) -> Boolean): View {
        var found: View? = null
        rule.waitUntil(5_000) {
            fun walk(v: View): View? = if (predicate(v)) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
            found = walk(rule.activity.window.decorView)
            found != null
        }
        return found!!
    }
}
