/*
 * Obtains a config for a stored profile, validates it with Libbox.checkConfig and starts the VPN,
 * while ConnectionStats tracks progress. refreshSubscription prefers a fresh cached config.
 * Otherwise it loads the subscription, and on transient network or server failures it falls back
 * to a recent cache. Cancellation is rethrown, and other failures become failed Results.
 */
package app.profile

import android.content.Context
import android.content.Intent
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.bravavo.StoredConfig
import su.bravavo.android.sync.SubscriptionIdentity
import su.bravavo.android.vpn.BravaVoService
import io.nekohasekai.libbox.Libbox

class VpnStarter {

    val stateView = ConnectionStats.stateView

    val statsView = ConnectionStats.statsView

    @JvmName("loadSubscription")
    suspend fun loadSubscription(
        context: Context,
        config: StoredConfig,
    ): Result<String> {
        // A profile that holds a proxy link is converted locally, with no network request.
        if (config.hasProxyLink()) {
            return runCatching {
                ProfileConverter.convertRaw(config.subscriptionUrl, config.smartRoutingEnabled)
            }
        }
        return ProfileConverter.fetch(
            config.subscriptionUrl,
            config.smartRoutingEnabled,
            SubscriptionIdentity.headers(context),
            ProfileConverter.httpClient,
        )
    }

    @JvmName("loadCheckedConfig")
    suspend fun loadCheckedConfig(
        context: Context,
        config: StoredConfig,
    ): Result<String> = runCatching {
        // Validation runs on the IO dispatcher, and a check failure turns the whole result into a
        // failure.
        loadSubscription(context, config).getOrThrow().also { json ->
            withContext(Dispatchers.IO) {
                Libbox.checkConfig(json)
            }
        }
    }.onFailure { e ->
        if (e is CancellationException) throw e
    }

    @JvmName("refreshSubscription")
    suspend fun refreshSubscription(
        context: Context,
        config: StoredConfig,
    ): Result<VpnStartResult> {
        // Marks the state as connecting before any work starts. Every failure below, except
        // cancellation, ends in reportError.
        ConnectionStats.startConnecting()
        return runCatching {
            val usableCache = ProfileConverter.isUsableConfig(config.cachedConfigJson, config.smartRoutingEnabled)
            val (json, shouldPersist) = if (
                usableCache &&
                config.isCachedConfigFresh()
            ) {
                // A fresh cache is used as it is and is not flagged for saving again.
                config.cachedConfigJson to false
            } else {
                val loaded = loadSubscription(context, config)
                if (loaded.isSuccess) {
                    loaded.getOrThrow() to true
                } else {
                    val error = loaded.exceptionOrNull()!!
                    // A failure counts as transient if it is an IOException other than
                    // SubscriptionException, or a SubscriptionException with code 429 or 5xx. A
                    // timeout or a 503 qualifies; a 404 or a 403 does not.
                    val transient = error is IOException &&
                        (
                            error !is SubscriptionException ||
                                error.httpCode == 429 ||
                                error.httpCode >= 500
                            )
                    // Fall back to a cached config for the same URL, at most a day old, on transient failures
                    if (
                        !usableCache ||
                        config.cachedConfigJson.isBlank() ||
                        config.cachedConfigUrl != config.subscriptionUrl ||
                        config.cachedConfigSavedAtMs <= 0L ||
                        System.currentTimeMillis() - config.cachedConfigSavedAtMs !in 0..24L * 60L * 60L * 1000L ||
                        !transient
                    ) {
                        // Example: a cache saved 25 hours ago, or one saved later than the current
                        // time, falls outside the 0..86,400,000 ms window, so the load error is
                        // thrown.
                        throw error
                    }
                    // The fallback cache is used but not flagged for saving.
                    config.cachedConfigJson to false
                }
            }
            withContext(Dispatchers.IO) { Libbox.checkConfig(json) }
            // Only a config that passed checkConfig reaches the launcher.
            VpnLauncher.start(context, json, config)
            VpnStartResult(json, shouldPersist)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            ConnectionStats.reportError()
        }
    }

    fun stopVpn(context: Context): Result<Unit> = runCatching {
        // Asks the service to stop through the STOP action. An exception from startService is
        // returned as a failure instead of being thrown.
        context.startService(
            Intent(context, BravaVoService::class.java)
                .setAction("su.bravavo.android.action.STOP"),
        )
    }
}
