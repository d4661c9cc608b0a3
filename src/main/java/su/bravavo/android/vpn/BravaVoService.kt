/*
 * Runs the device VPN as an Android foreground service and serves as the platform layer for a
 * libbox core. The core calls back into openTun, interface listing, connection-owner lookup,
 * socket protection and notifications, while the service drives the core through a CommandServer.
 * Start, stop and recover intents, revocation, core stop requests and destruction all lead into
 * startTunnel or stopTunnel. These run on a background coroutine scope and take tunnelMutex, so a
 * start and a stop never interleave. desiredRunning is the shared switch: clearing it makes an
 * in-flight start abort at its next checkpoint and suppresses notification refreshes. Every status
 * change is written to a runtime JSON file, broadcast inside the package and pushed to the quick
 * settings tile, and a resume file lets a restart without a start action rebuild the last session.
 */
package su.bravavo.android.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.ProxyInfo
import android.net.VpnService
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.system.OsConstants
import android.util.AtomicFile
import android.util.Log
import androidx.core.app.NotificationCompat
import bridge.InterfaceIterator
import bridge.StatusCommandHandler
import go.Seq
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import iterators.StringListIterator
import java.io.File
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.security.KeyStore
import java.util.Base64
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import app.bravavo.ConnectionState
import app.bravavo.StoredConfig
import app.bravavo.ByteFormatter.formatBytes
import platform.appContext
import platform.connectivityManager
import su.bravavo.android.MainActivity
import su.bravavo.android.R
import su.bravavo.android.quicksettings.QuickSettingsTileNotifier
import su.bravavo.android.runtime.ConnectionFailure
import su.bravavo.android.runtime.CountrySelection
import su.bravavo.android.runtime.ProfileMetadata
import su.bravavo.android.runtime.RecoveryController
import su.bravavo.android.sync.RoutingConfig
import app.profile.AndroidLocalDns
import app.profile.connectWithRetry
import app.profile.decryptResume
import app.profile.ConnectionStats
import app.profile.healthMonitorLoop
import app.profile.NetworkChangeCallback
import app.profile.NetworkMonitor
import app.profile.ResumeStateStore
import app.profile.RuntimeStateStore

/**
 * Serves as the VpnService that owns the tunnel descriptor, as the PlatformInterface the core
 * calls for device facilities, and as the CommandServerHandler; the instance is passed twice to
 * CommandServer when the server is created.
 */
class BravaVoService : VpnService(), PlatformInterface, CommandServerHandler {
    /**
     * SupervisorJob keeps one failing child (start, health monitor, status client) from cancelling
     * its siblings; the scope is cancelled only in onDestroy, after the final teardown.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The coroutine running the current start: recover requests are ignored while it is active,
     * and start, stop, revoke and destroy cancel it.
     */
    private var startJob: Job? = null
    private var healthJob: Job? = null
    /**
     * Volatile because onStartCommand writes it on the main thread while scope coroutines read it
     * between start steps; clearing it is how a stop, revoke or failure tells a running start to
     * give up.
     */
    @Volatile
    var desiredRunning = false
    /**
     * Set first to the upgraded saved config, then replaced by the country-verified config;
     * stopTunnelLocked clears it, and recovery and serviceReload restart from whatever it holds.
     */
    var activeConfigJson: String? = null
    /**
     * Source URL, token and status base of the running profile; used to select profile metadata
     * and written into the resume file with the config.
     */
    var activeProfile: StoredConfig? = null
    /**
     * Set only by openTun when the core establishes the tunnel, so a null value after
     * startOrReloadService means no TUN came up; it also drives the "running" field of the runtime
     * file.
     */
    private var tunDescriptor: ParcelFileDescriptor? = null
    /**
     * Created lazily on the first start and reused across restarts; only a stop with
     * shutdownServer closes it and destroys its native reference.
     */
    private var commandServer: CommandServer? = null
    /**
     * Status stream client; whenever it is replaced or dropped, its native reference is released
     * with Seq.destroyRef.
     */
    private var commandClient: CommandClient? = null
    private var statusClientJob: Job? = null
    /**
     * Last status actually published, after the stop rewrite; traffic samples and notification
     * refreshes read it.
     */
    @Volatile
    private var currentStatus = STATUS_DISCONNECTED
    /**
     * Receive and send rates shown in the connected notification; publishStatus zeroes both
     * whenever the status is anything but connected.
     */
    @Volatile
    private var notificationRxRate = 0L
    @Volatile
    private var notificationTxRate = 0L
    /**
     * publishStatus resets the timestamp to 0 and lastLatency to -1 on every non-connected status;
     * both values go into the runtime file and the status broadcast.
     */
    @Volatile
    var lastLatencyUpdatedMs = 0L
    @Volatile
    var lastLatency = 0L
    /**
     * Name of the start step in progress; ConnectionFailure.phase derives the failure phase from
     * it, and it is written to the runtime file.
     */
    var lastPhase = ""
    /**
     * Lazy, so the store is built only after the service's base context is attached; property
     * initializers run in the constructor, before that happens.
     */
    val resumeStore by lazy { ResumeStateStore(this) }
    /**
     * Not reentrant: code already holding it must call startTunnelLocked or stopTunnelLocked
     * directly, as the failure path does, or it would wait forever.
     */
    val tunnelMutex = Mutex()

    /** Synchronized with publishStatus, so a sample never carries a status from before a later one. */
    @Synchronized
    fun publishTraffic(rxBytes: Long, txBytes: Long, rxRate: Long, txRate: Long) {
        // Rates are stored before the notification refresh below so the connected notification
        // shows this sample.
        notificationRxRate = rxRate
        notificationTxRate = txRate
        // Each sample carries the current status, so a receiver gets the status and the traffic
        // from one consistent moment.
        sendBroadcast(
            Intent(ACTION_RUNTIME_STATE)
                .setPackage(packageName)
                .putExtra(EXTRA_STATUS, currentStatus)
                .putExtra(EXTRA_RX_BYTES, rxBytes)
                .putExtra(EXTRA_TX_BYTES, txBytes)
                .putExtra(EXTRA_RX_RATE, rxRate)
                .putExtra(EXTRA_TX_RATE, txRate),
        )
        updateTrafficNotification()
    }

    /**
     * Refreshes only while the user wants the tunnel and it is connected; the status is copied
     * once, so the check and the refresh use the same value even if another thread publishes
     * meanwhile.
     */
    private fun updateTrafficNotification() {
        if (!desiredRunning) return
        val status = currentStatus
        if (status != STATUS_CONNECTED) return
        try {
            updateForeground(status)
        } catch (e: RuntimeException) {
            // A failed notification refresh is logged and does not stop traffic publishing.
            Log.w(TAG, "Unable to refresh traffic notification", e)
        }
    }

    @Synchronized
    fun publishStatus(value: String) {
        // A late CONNECTED, CHECKING or RECONNECTING from a background job after a stop goes out as
        // DISCONNECTED, so the UI never shows a live tunnel the user has turned off.
        // Synchronized, so a job's status is either sent before the stop's or sees the cleared flag.
        val status = if (!desiredRunning &&
            (value == STATUS_CONNECTED || value == STATUS_RECONNECTING || value == STATUS_CHECKING)
        ) {
            STATUS_DISCONNECTED
        } else {
            value
        }
        currentStatus = status
        // Leaving connected clears rates and latency, so after a reconnect the notification shows
        // zero rates until the next traffic sample arrives.
        if (status != STATUS_CONNECTED) {
            notificationRxRate = 0L
            notificationTxRate = 0L
            lastLatencyUpdatedMs = 0L
            lastLatency = -1L
        }
        // Reflects whether a TUN descriptor is held, which can differ from the status, for example
        // checking with a live tunnel.
        val running = tunDescriptor != null
        val phase = lastPhase
        val latency = lastLatency
        // The lock on RuntimeStateStore serializes writers of the runtime file in this process;
        // AtomicFile writes the new bytes aside and swaps them in on finishWrite, so a reader sees
        // either the previous or the new complete file.
        synchronized(RuntimeStateStore) {
            val file = AtomicFile(File(filesDir, "secray_runtime_v2.json"))
            // Any serialization or I/O failure is swallowed, which leaves the previous file in
            // place and still lets the tile update and the broadcast go out.
            runCatching {
                val bytes = buildJsonObject {
                    put("status", status)
                    put("running", running)
                    put("phase", phase)
                    put("latency", latency)
                    put("latencyUpdatedMs", lastLatencyUpdatedMs)
                    // Records which process wrote the state and when, using the monotonic clock
                    // rather than wall time.
                    put("updated", SystemClock.elapsedRealtime())
                    put("pid", Process.myPid())
                    // Falls back to an empty string when the process start time cannot be read.
                    put("processStart", RuntimeStateStore.readProcessStartTime(Process.myPid()).orEmpty())
                }.toString().toByteArray(Charsets.UTF_8)
                val stream = file.startWrite()
                try {
                    stream.write(bytes)
                    file.finishWrite(stream)
                } catch (e: Throwable) {
                    file.failWrite(stream)
                    throw e
                }
            }
        }
        QuickSettingsTileNotifier.requestUpdate(this)
        // The broadcast is limited to this package; it carries the status and latency but no
        // traffic counters.
        sendBroadcast(
            Intent(ACTION_RUNTIME_STATE)
                .setPackage(packageName)
                .putExtra(EXTRA_STATUS, status)
                .putExtra("latency_ms", lastLatency)
                .putExtra("latency_updated_ms", lastLatencyUpdatedMs),
        )
    }

    /**
     * Unknown statuses, including disconnected, fall to the else branch. The stop action and the
     * content intent use distinct request codes (1 and 0) so the two PendingIntents never replace
     * each other, and FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
     */
    private fun buildNotification(status: String) = run {
        val (title, text) = when (status) {
            STATUS_CONNECTED -> "Подключено" to formatNotificationTraffic()
            STATUS_CHECKING -> "Проверка подключения" to "Проверяем интернет"
            STATUS_CONNECTING -> "Подключение…" to "Проверяем конфигурацию"
            STATUS_RECONNECTING -> "Переподключение…" to "Восстанавливаем подключение"
            STATUS_ERROR -> "Ошибка подключения" to "Откройте приложение и проверьте конфигурацию"
            else -> "Отключено" to "Соединение не активно"
        }
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setWhen(0L)
            .setSmallIcon(R.drawable.ic_stat_bravavo)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setAutoCancel(false)
            .setShowWhen(false)
            .setSilent(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .addAction(
                0,
                "Отключить",
                PendingIntent.getService(
                    this,
                    1,
                    Intent(this, BravaVoService::class.java).setAction(ACTION_STOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
    }

    private fun formatNotificationTraffic(): String =
        "↓ ${formatBytes(notificationRxRate)}/s   ↑ ${formatBytes(notificationTxRate)}/s"

    /**
     * A no-op once desiredRunning is cleared, so a late refresh cannot repost the notification
     * that stopTunnelLocked removed with stopForeground.
     */
    fun updateForeground(status: String) {
        if (!desiredRunning) return
        getSystemService(NotificationManager::class.java)!!
            .notify(NOTIFICATION_ID, buildNotification(status))
    }

    /**
     * Creating a channel whose ID already exists does not reset its sound or importance settings,
     * so this is called on every start.
     */
    private fun ensureNotificationChannel() {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "ROWRAY", NotificationManager.IMPORTANCE_LOW).apply {
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
            },
        )
    }

    /**
     * The monitor is invalidated before the old job is cancelled and replaced, so exactly one
     * health loop runs at a time.
     */
    private fun startHealthMonitor() {
        RecoveryController.invalidateMonitor(this)
        healthJob?.cancel()
        healthJob = scope.launch {
            healthMonitorLoop(this@BravaVoService)
        }
    }

    /**
     * Only cancels the previous job; callers release an earlier client and its native reference
     * before calling this.
     */
    private fun startStatusClient() {
        statusClientJob?.cancel()
        statusClientJob = null
        val clientOptions = CommandClientOptions().apply {
            addCommand(1)
            statusInterval = 1_000_000_000L
        }
        // The handler receives core status reports, and connectWithRetry keeps reconnecting on the
        // scope until the job is cancelled.
        val client = Libbox.newCommandClient(StatusCommandHandler(this), clientOptions)
        commandClient = client
        statusClientJob = scope.launch { client.connectWithRetry() }
    }

    /**
     * Public entry point; waits for tunnelMutex, so a start issued while a stop is running begins
     * only after the stop finishes.
     */
    suspend fun startTunnel(configJson: String) {
        tunnelMutex.withLock { startTunnelLocked(configJson) }
    }

    /**
     * Caller must hold tunnelMutex. The steps run in order: checks, config upgrade, status stream
     * release, server setup, teardown of any old TUN, country preflight, core start, and tunnel
     * check. Checking is then published and monitoring started. After each slow step, a cleared
     * desiredRunning raises CancellationException, which passes through the catch so no error
     * status is published.
     */
    suspend fun startTunnelLocked(configJson: String) {
        try {
            // Returns silently when a stop already cleared the flag before the lock was taken.
            if (!desiredRunning) return
            // RecoveryController may veto the start; nothing is published in that case.
            if (!RecoveryController.beforeStart(this, configJson)) return
            // The selection epoch is captured before any slow work and passed to
            // CountrySelection.resolve.
            val requestEpoch = CountrySelection.epoch()
            RecoveryController.invalidateMonitor(this)
            healthJob?.cancel()
            lastPhase = "configuration"
            ConnectionStats.startConnecting()
            publishStatus(STATUS_CONNECTING)
            ensureNotificationChannel()
            val effectiveConfig = RoutingConfig.upgradeSaved(configJson)
            activeConfigJson = effectiveConfig
            activeProfile?.let { ProfileMetadata.select(this, it.subscriptionUrl, effectiveConfig) }

            // Release the previous status stream and its native handle before the service is reset.
            statusClientJob?.cancel()
            statusClientJob = null
            commandClient?.disconnect()
            commandClient?.let { client ->
                runCatching { Seq.destroyRef(client.refnum) }
            }
            commandClient = null
            // Reuses the existing server; otherwise the server is created and started once and
            // kept for later starts.
            val server = commandServer ?: CommandServer(this, this).also {
                it.start()
                commandServer = it
            }
            // Only when an earlier tunnel is still held: the core service is closed before its
            // descriptor, so the core stops using the fd before it is closed.
            if (tunDescriptor != null) {
                server.closeService()
                tunDescriptor?.close()
                tunDescriptor = null
            }
            Libbox.setMemoryLimit(false)
            // A failed network reset does not abort the start.
            runCatching { server.resetNetwork() }
            if (!desiredRunning) throw CancellationException()
            lastPhase = "country_preflight"
            val verifiedConfig = CountrySelection.resolve(
                this,
                effectiveConfig,
                server,
                requestEpoch,
            )
            activeConfigJson = verifiedConfig
            activeProfile?.let { ProfileMetadata.select(this, it.subscriptionUrl, verifiedConfig) }
            if (!desiredRunning) throw CancellationException()

            lastPhase = "tun_start"
            // The core calls openTun while bringing the profile up, and openTun is the only place
            // tunDescriptor is set; a profile that starts without a TUN therefore fails the check
            // below.
            server.startOrReloadService(verifiedConfig, OverrideOptions())
            runCatching { server.resetNetwork() }
            if (!desiredRunning) throw CancellationException()
            if (tunDescriptor == null) error("Profile did not create a VPN tunnel")

            // The resume file is written only after a tunnel exists, so a sticky restart replays
            // only a config that brought one up.
            resumeStore.write(verifiedConfig, activeProfile)
            ConnectionStats.stateFlow.value = ConnectionState.Checking
            // The start ends at checking, not connected; this method never publishes connected.
            publishStatus(STATUS_CHECKING)
            startStatusClient()
            updateForeground(STATUS_CHECKING)
            startHealthMonitor()
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            lastPhase = ConnectionFailure.phase(error, lastPhase)
            Log.e(TAG, "Core start failed: ${error::class.java.simpleName}")
            // Recovery runs only when RecoveryController reports a recovery failure, the user
            // still wants the tunnel and a config is active.
            if (RecoveryController.takeRecoveryFailure(this) && desiredRunning) {
                // Saved because stopTunnelLocked sets activeConfigJson to null.
                val previousConfig = activeConfigJson
                if (previousConfig != null) {
                    // Called directly because tunnelMutex is already held; the server is shut down
                    // but the service stays alive.
                    stopTunnelLocked("recovery_start_failed", shutdownServer = true, stopService = false)
                    if (desiredRunning) {
                        activeConfigJson = previousConfig
                        lastPhase = "recovery"
                        ConnectionStats.stateFlow.value = ConnectionState.Reconnecting
                        // startForeground is needed again because stopTunnelLocked removed the
                        // foreground notification, and updateForeground would only post a plain
                        // notification.
                        startForeground(NOTIFICATION_ID, buildNotification(STATUS_RECONNECTING))
                        publishStatus(STATUS_RECONNECTING)
                        startHealthMonitor()
                    }
                    return
                }
            }
            // The flag is cleared and the resume file deleted first, so a sticky restart does not
            // replay a config that just failed. ERROR is not among the statuses publishStatus
            // rewrites, so it still goes out after the stop's DISCONNECTED.
            desiredRunning = false
            resumeStore.stateFile.delete()
            stopTunnelLocked("start_failed", shutdownServer = true, stopService = true)
            ConnectionStats.reportError()
            publishStatus(STATUS_ERROR)
        }
    }

    /**
     * Public entry point; takes tunnelMutex, so a stop waits for an in-flight start to reach its
     * end or its next cancellation checkpoint.
     */
    suspend fun stopTunnel(reason: String, shutdownServer: Boolean, stopService: Boolean) {
        tunnelMutex.withLock { stopTunnelLocked(reason, shutdownServer, stopService) }
    }

    /**
     * Tears down in dependency order: monitors, status client, core service, optionally the
     * server, the TUN fd, network callbacks and stats, then status and notification. Each native
     * call is wrapped in runCatching so one failure does not skip the remaining steps.
     */
    private fun stopTunnelLocked(reason: String, shutdownServer: Boolean, stopService: Boolean) {
        RecoveryController.invalidateMonitor(this)
        healthJob?.cancel()
        healthJob = null
        statusClientJob?.cancel()
        statusClientJob = null
        runCatching { commandClient?.disconnect() }
        commandClient?.let { client -> runCatching { Seq.destroyRef(client.refnum) } }
        commandClient = null
        // The core service is closed even when the server is kept for reuse.
        runCatching { commandServer?.closeService() }
        if (shutdownServer) {
            runCatching { commandServer?.close() }
            commandServer?.let { server -> runCatching { Seq.destroyRef(server.refnum) } }
            commandServer = null
        }
        runCatching { tunDescriptor?.close() }
        // With the descriptor cleared, the following status write records running as false.
        tunDescriptor = null
        activeConfigJson = null
        NetworkMonitor.unregisterCallback(this)
        ConnectionStats.disconnect()
        publishStatus(STATUS_DISCONNECTED)
        // DISCONNECTED is published before the foreground notification is removed, so the tile and
        // the UI update first.
        stopForeground(STOP_FOREGROUND_REMOVE)
        if (stopService) stopSelf()
        Log.i(TAG, "VPN stopped: $reason")
    }

    /**
     * VpnService's own onBind answers binds for its system interface.
     */
    override fun onBind(intent: Intent): IBinder? = super.onBind(intent)
    /**
     * RECOVER is handled without resetting RecoveryController; every other action resets it first.
     * Stop clears the flag, an explicit start uses the intent's config, and anything else,
     * including the null intent of a sticky restart, tries the resume file.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (action == "su.bravavo.android.action.RECOVER") {
            // A recover request arriving while a start is still running is dropped.
            if (startJob?.isActive != true) {
                val config = activeConfigJson
                if (RecoveryController.accept(this, intent, config, desiredRunning)) {
                    // The config is captured before launching; if it was null, the launched job
                    // does nothing.
                    startJob = scope.launch { config?.let { startTunnel(it) } }
                }
            }
            return if (desiredRunning) START_STICKY else START_NOT_STICKY
        }
        RecoveryController.reset(this)
        // The flag is cleared before anything else so a running start aborts at its next
        // checkpoint; the stop itself is launched because it must wait for tunnelMutex. The server
        // is kept for the next start.
        if (action == ACTION_STOP) {
            desiredRunning = false
            startJob?.cancel()
            healthJob?.cancel()
            resumeStore.stateFile.delete()
            scope.launch {
                stopTunnel("user_action", shutdownServer = false, stopService = true)
            }
            // desiredRunning was just cleared, so this returns START_NOT_STICKY.
            return if (desiredRunning) START_STICKY else START_NOT_STICKY
        }
        if (action != ACTION_START) {
            // Any read, decryption or parse failure yields null, and so does a blank config; both
            // lead to stopSelf below.
            val restored = runCatching {
                val bytes = resumeStore.stateFile.readFully()
                val jsonObject = Json.parseToJsonElement(String(bytes, Charsets.UTF_8).decryptResume()).jsonObject
                val config = ResumeStateStore.stringField(jsonObject, "config").takeUnless { it.isBlank() }
                if (config != null) {
                    config to StoredConfig(
                        ResumeStateStore.stringField(jsonObject, "url"),
                        ResumeStateStore.stringField(jsonObject, "token"),
                        ResumeStateStore.stringField(jsonObject, "statusBase"),
                    )
                } else {
                    null
                }
            }.getOrNull()
            if (restored == null) {
                stopSelf()
                return START_NOT_STICKY
            }
            desiredRunning = true
            activeProfile = restored.second
            ensureNotificationChannel()
            // The foreground notification is posted before the start work is launched, as a
            // foreground service must do promptly after being started.
            startForeground(NOTIFICATION_ID, buildNotification(STATUS_CONNECTING))
            startJob = scope.launch { startTunnel(restored.first) }
            return if (desiredRunning) START_STICKY else START_NOT_STICKY
        }
        val configJson = intent?.getStringExtra(EXTRA_CONFIG_JSON).orEmpty()
        // A start without a config publishes error and stops the service; ERROR passes
        // publishStatus unchanged.
        if (configJson.isBlank()) {
            ConnectionStats.reportError()
            publishStatus(STATUS_ERROR)
            stopSelf()
            return START_NOT_STICKY
        }
        ensureNotificationChannel()
        startForeground(NOTIFICATION_ID, buildNotification(STATUS_CONNECTING))
        desiredRunning = true
        activeProfile = StoredConfig(
            intent?.getStringExtra(EXTRA_SOURCE).orEmpty(),
            intent?.getStringExtra(EXTRA_TOKEN).orEmpty(),
            intent?.getStringExtra(EXTRA_STATUS_BASE).orEmpty(),
        )
        // Cancels the previous start; the new one still waits on tunnelMutex until the old one
        // releases it.
        startJob?.cancel()
        startJob = scope.launch { startTunnel(configJson) }
        return if (desiredRunning) START_STICKY else START_NOT_STICKY
    }

    override fun onDestroy() {
        RecoveryController.reset(this)
        healthJob?.cancel()
        startJob?.cancel()
        // runBlocking makes the teardown finish before the scope is cancelled; the server is shut
        // down here, and stopSelf is skipped because the service is already being destroyed.
        runBlocking { stopTunnel("service_destroy", shutdownServer = true, stopService = false) }
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Called when the system revokes VPN permission; handled like a user stop, with the resume
     * file deleted so the session is not restored.
     */
    override fun onRevoke() {
        RecoveryController.reset(this)
        desiredRunning = false
        healthJob?.cancel()
        startJob?.cancel()
        resumeStore.stateFile.delete()
        scope.launch {
            stopTunnel("system_revoked", shutdownServer = false, stopService = true)
        }
        super.onRevoke()
    }

    /**
     * protect keeps the core's own transport socket out of the tunnel; check throws
     * IllegalStateException when protection fails.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        check(protect(fd)) { "Cannot protect VPN transport socket" }
    }

    /**
     * Fails fast unless VPN consent is already granted, since prepare returns null only then. With
     * autoRoute, DNS, routes, exclusions and app rules are applied. The service keeps the
     * ParcelFileDescriptor so it can close it on stop, and hands the raw fd to the core.
     */
    override fun openTun(options: TunOptions): Int {
        check(prepare(this) == null) { "VPN permission is missing" }
        val builder = Builder().setSession("ROWRAY").setMtu(options.getMTU())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
        Log.i(TAG, "Opening TUN: mtu=${options.getMTU()}, autoRoute=${options.getAutoRoute()}")

        addAddresses(builder, options.getInet4Address())
        addAddresses(builder, options.getInet6Address())
        if (options.getAutoRoute()) {
            addDnsServers(builder, options)
            var hasIpv4Route = false
            var hasIpv6Route = false
            // On Android 13 and later, route addresses plus excludeRoute entries are used; earlier
            // versions have no excludeRoute and get the core's precomputed route ranges instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                hasIpv4Route = addRoutes(builder, options.getInet4RouteAddress())
                hasIpv6Route = addRoutes(builder, options.getInet6RouteAddress())
                addExcludeRoutes(builder, options.getInet4RouteExcludeAddress())
                addExcludeRoutes(builder, options.getInet6RouteExcludeAddress())
            } else {
                hasIpv4Route = addRoutes(builder, options.getInet4RouteRange())
                hasIpv6Route = addRoutes(builder, options.getInet6RouteRange())
            }
            // With autoRoute on, the tunnel never comes up without routes: if both families were
            // empty, IPv4 and IPv6 default routes are added.
            if (!hasIpv4Route && !hasIpv6Route) {
                addRequiredDefaultRoutes(builder)
            }
            // Runs after the routes so private DNS endpoints are carved out of whatever routes
            // were added.
            addPrivateDnsExcludes(builder)
            // VpnService.Builder refuses to mix allowed and disallowed apps, and runCatching
            // swallows that error. With a non-empty include list, every exclude entry is therefore
            // dropped, and unknown package names are skipped as well.
            addPackageRules(builder, options.getIncludePackage(), true)
            addPackageRules(builder, options.getExcludePackage(), false)
        }
        // setHttpProxy exists only from Android 10.
        if (options.isHTTPProxyEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setHttpProxy(
                ProxyInfo.buildDirectProxy(
                    options.getHTTPProxyServer(),
                    options.getHTTPProxyServerPort(),
                    iteratorToList(options.getHTTPProxyBypassDomain()),
                ),
            )
        }
        // establish returns null when the tunnel cannot be created, and that becomes an exception
        // the start path reports.
        val descriptor = builder.establish() ?: error("VPN tunnel was not established")
        tunDescriptor = descriptor
        return descriptor.fd
    }

    private fun addAddresses(builder: Builder, iterator: RoutePrefixIterator) {
        while (iterator.hasNext()) {
            val prefix = iterator.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }
    }

    /**
     * Any failure reading the DNS address, a blank address or a rejected address leaves the tunnel
     * without a DNS server from here.
     */
    private fun addDnsServers(builder: Builder, options: TunOptions) {
        val server = runCatching { options.getDNSServerAddress().getValue() }.getOrNull().orEmpty()
        if (server.isNotBlank()) {
            runCatching { builder.addDnsServer(server) }
        }
    }

    /** Adds the routes and reports whether the iterator contained any route at all. */
    private fun addRoutes(builder: Builder, iterator: RoutePrefixIterator): Boolean {
        var hasRoutes = false
        while (iterator.hasNext()) {
            val prefix = iterator.next()
            runCatching { builder.addRoute(prefix.address(), prefix.prefix()) }
                .exceptionOrNull()
                ?.let {
                    Log.w(
                        TAG,
                        "Skipped duplicate or unsupported VPN route: ${prefix.address()}/${prefix.prefix()}",
                        it,
                    )
                }
            // Set for every prefix the iterator yields, even a rejected one; one rejected route
            // therefore still counts, and default routes are not added.
            hasRoutes = true
        }
        return hasRoutes
    }

    /**
     * Exclusions that fail to parse or are rejected by the builder are skipped silently.
     */
    private fun addExcludeRoutes(builder: Builder, iterator: RoutePrefixIterator) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        while (iterator.hasNext()) {
            val prefix = iterator.next()
            runCatching {
                builder.excludeRoute(IpPrefix(InetAddress.getByName(prefix.address()), prefix.prefix()))
            }
        }
    }

    private fun addRequiredDefaultRoutes(builder: Builder) {
        runCatching { builder.addRoute("0.0.0.0", 0) }
        runCatching { builder.addRoute("::", 0) }
    }

    private fun addPackageRules(builder: Builder, iterator: StringIterator, included: Boolean) {
        while (iterator.hasNext()) {
            val packageName = iterator.next()
            runCatching {
                if (included) builder.addAllowedApplication(packageName)
                else builder.addDisallowedApplication(packageName)
            }
        }
    }

    private fun iteratorToList(iterator: StringIterator): List<String> {
        val list = ArrayList<String>()
        while (iterator.hasNext()) {
            list.add(iterator.next())
        }
        return list
    }

    override fun writeDebugMessage(message: String) {
        // The message itself is intentionally not logged.
        Log.d(TAG, "Core diagnostic event")
    }

    /**
     * /proc lookup only below Android 10, where getConnectionOwnerUid used by findConnectionOwner
     * is unavailable.
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner {
        // Throws when the UID is invalid, so the core gets an error rather than an empty owner.
        // processPath is the first package for the UID, or empty, and all packages sharing the UID
        // are reported.
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { "Connection owner is not available on this Android version" }
        val uid = connectivityManager().getConnectionOwnerUid(
            ipProtocol,
            InetSocketAddress(sourceAddress, sourcePort),
            InetSocketAddress(destinationAddress, destinationPort),
        )
        if (uid == Process.INVALID_UID) error("Connection owner not found")

        val packages = appContext().packageManager.getPackagesForUid(uid)?.toList().orEmpty()
        return ConnectionOwner().apply {
            userId = uid
            userName = uid.toString()
            processPath = packages.firstOrNull().orEmpty()
            setAndroidPackageNames(StringListIterator(packages))
        }
    }

    /**
     * Replaces any earlier callback held for this service and notifies the listener with null
     * before registering. From Android 12 a best-matching callback is used, on Android 9–11
     * requestNetwork, and otherwise the default-network callback, which also serves as the
     * fallback if registration throws.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        NetworkMonitor.unregisterCallback(this)
        NetworkMonitor.notifyInterfaceUpdate(listener, null)
        val callback = NetworkChangeCallback(listener)
        NetworkMonitor.callbacks[this] = callback
        runCatching {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> connectivityManager()
                    .registerBestMatchingNetworkCallback(
                        NetworkMonitor.createNetworkRequest(),
                        callback,
                        NetworkMonitor.mainHandler,
                    )
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> connectivityManager().requestNetwork(
                    NetworkMonitor.createNetworkRequest(),
                    callback,
                    NetworkMonitor.mainHandler,
                )
                else -> connectivityManager().registerDefaultNetworkCallback(callback)
            }
        }.onFailure {
            runCatching { connectivityManager().registerDefaultNetworkCallback(callback) }
        }
    }

    /**
     * The listener is not used; this service's registered callback is removed.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        NetworkMonitor.unregisterCallback(this)
    }

    /**
     * Lists only non-VPN networks that have link properties, capabilities and an interface name
     * matching a local NetworkInterface; anything else is skipped. Type is Wi-Fi 0, cellular 1,
     * Ethernet 2, other 3, and MTU falls back to 1500 when unreadable.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val cm = connectivityManager()
        val networks = cm.allNetworks
        val localInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        val result = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        for (network in networks) {
            val linkProperties = cm.getLinkProperties(network) ?: continue
            val capabilities = cm.getNetworkCapabilities(network) ?: continue
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            val name = linkProperties.interfaceName ?: continue
            val select = localInterfaces.firstOrNull { it.name == name } ?: continue

            result += io.nekohasekai.libbox.NetworkInterface().apply {
                this.name = name
                index = select.index
                mtu = runCatching { select.mtu }.getOrDefault(1500)
                addresses = StringListIterator(select.interfaceAddresses.map { address -> toPrefix(address) })
                dnsServer = StringListIterator(
                    linkProperties.dnsServers
                        .mapNotNull { it.hostAddress },
                )
                flags = select.safeFlags(capabilities)
                type = when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                }
                metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            }
        }
        return InterfaceIterator().apply { iterator = result.iterator() }
    }

    /**
     * An IPv6 address rebuilt from its raw bytes drops the scope, so fe80::1%wlan0 with prefix 64
     * becomes "fe80::1/64".
     */
    private fun toPrefix(address: InterfaceAddress): String =
        if (address.address is Inet6Address) {
            "${InetAddress.getByAddress(address.address.address).hostAddress}/${address.networkPrefixLength}"
        } else {
            "${address.address.hostAddress}/${address.networkPrefixLength}"
        }

    /**
     * Reports the interface as up and running if the network has internet capability or Java says
     * it is up. Each Java query can throw, so a failure counts as the flag being absent.
     */
    private fun java.net.NetworkInterface.safeFlags(capabilities: NetworkCapabilities): Int {
        var flags = 0
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
            runCatching { isUp }.getOrDefault(false)
        ) {
            flags = flags or OsConstants.IFF_UP or OsConstants.IFF_RUNNING
        }
        if (runCatching { isLoopback }.getOrDefault(false)) flags = flags or OsConstants.IFF_LOOPBACK
        if (runCatching { isPointToPoint }.getOrDefault(false)) {
            flags = flags or OsConstants.IFF_POINTOPOINT
        }
        if (runCatching { supportsMulticast() }.getOrDefault(false)) {
            flags = flags or OsConstants.IFF_MULTICAST
        }
        return flags
    }

    /**
     * Android 13 and later only, because excludeRoute is used. Collects private DNS servers from
     * every usable network: validated addresses via a hidden accessor and via
     * LinkProperties.toString text, the server name from both too, plus the system setting. Names
     * are then resolved, and each endpoint gets a single-host exclusion.
     */
    private fun addPrivateDnsExcludes(builder: Builder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val candidates = mutableListOf<InetAddress>()
        val specifiers = mutableSetOf<String>()
        val connectivityManager = connectivityManager()
        val usableNetworks = connectivityManager.allNetworks.filter { network ->
            NetworkMonitor.isUsableNetwork(network)
        }
        usableNetworks.forEach { network ->
            val properties = connectivityManager.getLinkProperties(network) ?: return@forEach
            candidates += properties.validatedPrivateDnsServers()

            // The toString text is parsed as a second source; entries are split on commas and
            // spaces, and any that fail InetAddress parsing are dropped.
            properties.toString()
                .let { debug ->
                    Regex("ValidatedPrivateDnsAddresses:\\s*\\[([^\\]]*)]").find(debug)
                        ?.groupValues
                        ?.getOrNull(1)
                        ?.split(',', ' ')
                        ?.map { it.trim().removeSuffix("/") }
                        ?.filter { it.isNotBlank() }
                        ?.mapNotNull { address -> address.runCatching { InetAddress.getByName(this) }.getOrNull() }
                        ?.let(candidates::addAll)
                }

            properties.privateDnsServerName()?.let(specifiers::add)
            properties.toString()
                .let { debug ->
                    Regex("PrivateDnsServerName:\\s*([^\\s,\\]}]+)").find(debug)
                        ?.groupValues
                        ?.getOrNull(1)
                        ?.removeSuffix("/")
                        ?.takeIf { it.isNotBlank() && it != "null" }
                }?.let(specifiers::add)
        }
        // The global setting adds the configured hostname even when no network reports it.
        systemPrivateDnsSpecifier()?.let(specifiers::add)

        specifiers
            .filter { it.isNotBlank() && it != "null" }
            .map { specifier ->
                // Only a specifier made of digits without letters counts as a literal address.
                val literal = specifier.runCatching { InetAddress.getByName(specifier) }.getOrNull()
                    ?.takeIf { specifier.any(Char::isDigit) && specifier.none(Char::isLetter) }
                if (literal != null) {
                    listOf(literal)
                } else {
                    // Resolve through the underlying networks first, then through the system resolver.
                    val resolved = buildList {
                        usableNetworks.forEach { network ->
                            network.runCatching { getAllByName(specifier).toList() }
                                .getOrNull()
                                .orEmpty()
                                .let(::addAll)
                        }
                        // The system resolver is tried only when no usable network resolved the
                        // name.
                        if (isEmpty()) {
                            specifier.runCatching { InetAddress.getAllByName(specifier).toList() }
                                .getOrNull()
                                .orEmpty()
                                .let(::addAll)
                        }
                    }.distinctBy { it.hostAddress }
                    resolved
                }
            }
            .forEach(candidates::addAll)

        // Duplicates from the different sources collapse by host address before routes are added.
        val endpoints = candidates.distinctBy { it.hostAddress }
        if (endpoints.isEmpty()) Log.i(TAG, "No private DNS endpoints detected")
        endpoints.forEach { address ->
            runCatching {
                // A /32 or /128 excludes exactly that host, leaving the rest of the routes in
                // place.
                builder.excludeRoute(IpPrefix(address, if (address is Inet6Address) 128 else 32))
                Log.i(TAG, "Excluded private DNS from VPN route: ${address.hostAddress}")
            }
        }
    }

    // Hidden LinkProperties accessors: public methods first, then declared ones made accessible.
    private fun LinkProperties.validatedPrivateDnsServers(): List<InetAddress> {
        // The return inside the elvis exits the whole function with an empty list when no such
        // method exists; a reflection failure or a non-collection result also gives an empty list.
        return runCatching {
            val method = javaClass.methods.firstOrNull { it.name == "getValidatedPrivateDnsServers" }
                ?: javaClass.declaredMethods.firstOrNull { it.name == "getValidatedPrivateDnsServers" }
                    ?.apply { isAccessible = true }
                ?: return emptyList()
            (method.invoke(this) as? Collection<*>)
                .orEmpty()
                .filterIsInstance<InetAddress>()
        }.getOrElse { emptyList() }
    }

    private fun LinkProperties.privateDnsServerName(): String? {
        // A missing method, a non-String result or a blank name all give null.
        return runCatching {
            val method = javaClass.methods.firstOrNull { it.name == "getPrivateDnsServerName" }
                ?: javaClass.declaredMethods.firstOrNull { it.name == "getPrivateDnsServerName" }
                    ?.apply { isAccessible = true }
                ?: return null
            method.invoke(this) as? String
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * Returns the specifier only when the global private DNS mode is "hostname"; blank values and
     * the literal string "null" are discarded.
     */
    private fun systemPrivateDnsSpecifier(): String? {
        return runCatching {
            if (Settings.Global.getString(appContext().contentResolver, "private_dns_mode") == "hostname") {
                Settings.Global.getString(appContext().contentResolver, "private_dns_specifier")
            } else {
                null
            }
        }.getOrNull()?.takeIf { it.isNotBlank() && it != "null" }
    }

    /**
     * AndroidCAStore holds system and user-installed CA certificates; each is PEM-encoded with
     * 64-character lines. A failure partway keeps the certificates already collected, and on an
     * early failure the list is empty.
     */
    override fun systemCertificates(): StringIterator {
        val certificates = ArrayList<String>()
        runCatching {
            val keyStore = KeyStore.getInstance("AndroidCAStore")
            keyStore.load(null, null)
            val aliases = keyStore.aliases()
            val encoder = Base64.getMimeEncoder(64, "\n".toByteArray(Charsets.UTF_8))
            while (aliases.hasMoreElements()) {
                certificates.add(
                    "-----BEGIN CERTIFICATE-----\n" +
                        encoder.encodeToString(keyStore.getCertificate(aliases.nextElement()).encoded) +
                        "\n-----END CERTIFICATE-----",
                )
            }
        }
        return StringListIterator(certificates)
    }

    override fun underNetworkExtension(): Boolean = false

    /**
     * Together with autoDetectInterfaceControl above, sockets are protected through
     * VpnService.protect.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun localDNSTransport(): LocalDNSTransport = AndroidLocalDns
    /**
     * Returns null without a connection. WifiInfo wraps UTF-8 SSIDs in quotes, so a quoted name is
     * unwrapped, while a value shorter than two characters or not quoted is kept as is.
     */
    override fun readWIFIState(): WIFIState? {
        val wifi = appContext().getSystemService(WifiManager::class.java)!!
        val info = wifi.connectionInfo ?: return null
        val ssid = info.ssid?.let { value ->
            if (value.length >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value.substring(1, value.length - 1)
            } else {
                value
            }
        }.orEmpty()
        return WIFIState(ssid, info.bssid.orEmpty())
    }

    /**
     * A stop requested by the core; like a user stop it clears the flag and deletes the resume
     * file, but it leaves RecoveryController and startJob untouched.
     */
    override fun serviceStop() {
        desiredRunning = false
        resumeStore.stateFile.delete()
        scope.launch { stopTunnel("core_stop", shutdownServer = false, stopService = true) }
    }

    /**
     * Restarts with the active config; startTunnelLocked closes the running service and TUN before
     * starting again, and nothing happens when no config is active or the flag is cleared.
     */
    override fun serviceReload() {
        scope.launch { activeConfigJson?.let { startTunnel(it) } }
    }

    /**
     * The system proxy is reported as neither available nor enabled, and setSystemProxyEnabled
     * ignores requests.
     */
    override fun getSystemProxyStatus(): SystemProxyStatus = SystemProxyStatus().apply {
        available = false
        enabled = false
    }

    override fun setSystemProxyEnabled(enabled: Boolean) = Unit

    override fun includeAllNetworks(): Boolean = false

    override fun clearDNSCache() = Unit

    /**
     * Core notifications go to the channel named by their identifier, or the connection channel
     * when blank. That channel keeps its existing low importance, since recreating a channel does
     * not change it. IDs are raised to at least 2000, so a typeID of 5 posts as 2000 and never
     * replaces the foreground notification 1001.
     */
    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {
        val channelId = notification.identifier.ifBlank { CHANNEL_ID }
        appContext().getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(
                channelId,
                notification.typeName.ifBlank { "ROWRAY" },
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        val rawNotification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_bravavo)
            .setContentTitle(notification.title.ifBlank { "ROWRAY" })
            .setContentText(notification.body)
            .setOnlyAlertOnce(true)
            .build()
        appContext().getSystemService(NotificationManager::class.java)!!.notify(
            maxOf(2_000, notification.typeID),
            rawNotification,
        )
    }

    /**
     * The public EXTRA and STATUS constants define the runtime-state broadcast that in-package
     * receivers read.
     */
    companion object {
        const val ACTION_RUNTIME_STATE = "su.bravavo.android.action.RUNTIME_STATE"
        private const val ACTION_START = "su.bravavo.android.action.START"
        private const val ACTION_STOP = "su.bravavo.android.action.STOP"
        private const val CHANNEL_ID = "bravavo_connection"
        private const val EXTRA_CONFIG_JSON = "config_json"
        const val EXTRA_RX_BYTES = "rx_bytes"
        const val EXTRA_RX_RATE = "rx_rate"
        private const val EXTRA_SOURCE = "source"
        const val EXTRA_STATUS = "status"
        private const val EXTRA_STATUS_BASE = "status_base"
        private const val EXTRA_TOKEN = "token"
        const val EXTRA_TX_BYTES = "tx_bytes"
        const val EXTRA_TX_RATE = "tx_rate"
        private const val NOTIFICATION_ID = 1001
        const val STATUS_CHECKING = "checking"
        const val STATUS_CONNECTED = "connected"
        const val STATUS_CONNECTING = "connecting"
        const val STATUS_DISCONNECTED = "disconnected"
        const val STATUS_ERROR = "error"
        const val STATUS_RECONNECTING = "reconnecting"
        private const val TAG = "BravaVoService"
    }
}
