/*
 * Declares the typed DataStore preference keys that the edit lambdas in this package read and
 * write: subscription and token strings, two user toggles, and a cached config with its source URL
 * and save time.
 */
package app.bravavo;

import androidx.datastore.preferences.core.Preferences;

public abstract class PrefKeys {
    public static final Preferences.Key<String> subscriptionUrl = new Preferences.Key<>("subscription_url");
    public static final Preferences.Key<String> publicToken = new Preferences.Key<>("public_token");
    public static final Preferences.Key<String> statusBaseUrl = new Preferences.Key<>("status_base_url");
    public static final Preferences.Key<Boolean> vpnDisclosureAccepted = new Preferences.Key<>("vpn_disclosure_accepted");
    public static final Preferences.Key<Boolean> smartRoutingEnabled = new Preferences.Key<>("smart_routing_enabled");
    public static final Preferences.Key<String> cachedConfigJson = new Preferences.Key<>("cached_config_json");
    /**
     * Holds the subscription URL stored alongside the cached JSON; StorePrefsLambda compares it
     * with the incoming subscription to decide whether to keep the cache.
     */
    public static final Preferences.Key<String> cachedConfigUrl = new Preferences.Key<>("cached_config_url");
    public static final Preferences.Key<Long> cachedConfigSavedAtMs = new Preferences.Key<>("cached_config_saved_at_ms");
}
