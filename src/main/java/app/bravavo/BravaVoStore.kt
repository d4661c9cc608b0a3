/*
 * Reads and writes the app's settings through a Preferences DataStore. configFlow turns every
 * stored snapshot into a StoredConfig, load takes a single snapshot, and the suspend setters run
 * one preference edit lambda each through editStore. Missing keys fall back to StoredConfig
 * defaults, so an empty store reads as the default config.
 */
package app.bravavo

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import common.editStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The settings store: the app's preferences DataStore read as StoredConfig and written through the
 * preference edit lambdas.
 */
class BravaVoStore(val context: Context) {
    /**
     * Each collector gets the DataStore's current preferences first, and a new StoredConfig after
     * every edit.
     */
    val configFlow: Flow<StoredConfig> = context.vpnDataStore.data.map { it.toStoredConfig() }

    /** One snapshot of the stored config. */
    suspend fun load(context: Context?): StoredConfig =
        (context ?: this.context).vpnDataStore.data.first().toStoredConfig()

    /** Caches a fetched config, unless the stored subscription changed meanwhile. */
    suspend fun saveImportedConfig(config: StoredConfig, configJson: String) {
        editStore(context.vpnDataStore, StoreSubscriptionLambda(config, configJson, null))
    }

    /** The consent is only ever given, so true is written. */
    suspend fun setDisclosureAccepted(accepted: Boolean) {
        editStore(context.vpnDataStore, SetDisclosureAcceptedLambda(2, null))
    }

    /** Drops the link and the cache; the two toggles stay. */
    suspend fun resetSiteConfig() {
        editStore(context.vpnDataStore, ResetPrefsLambda(2, null))
    }

    companion object {
        @JvmStatic
        fun dataStore(context: Context): DataStore<Preferences> = context.vpnDataStore
    }
}

/** Absent keys read as the StoredConfig defaults. */
private fun Preferences.toStoredConfig(): StoredConfig {
    // One defaults instance supplies every fallback. Each key is read on its own, so a partly
    // filled store mixes stored and default values.
    val defaults = StoredConfig()
    return StoredConfig(
        this[PrefKeys.subscriptionUrl] ?: defaults.subscriptionUrl,
        this[PrefKeys.publicToken] ?: defaults.publicToken,
        this[PrefKeys.statusBaseUrl] ?: defaults.statusBaseUrl,
        this[PrefKeys.vpnDisclosureAccepted] ?: defaults.vpnDisclosureAccepted,
        this[PrefKeys.smartRoutingEnabled] ?: defaults.smartRoutingEnabled,
        this[PrefKeys.cachedConfigJson] ?: defaults.cachedConfigJson,
        this[PrefKeys.cachedConfigUrl] ?: defaults.cachedConfigUrl,
        this[PrefKeys.cachedConfigSavedAtMs] ?: defaults.cachedConfigSavedAtMs,
    )
}
