package app.bravavo;

import preferences.PrefKey;

/**
 * These strings are the stored preference names, and renaming one loses values already saved under
 * the old name. The three cached_config keys are written and cleared as a group.
 */
public abstract class PrefKeys {
    public static final PrefKey subscriptionUrl = new PrefKey("subscription_url");
    public static final PrefKey publicToken = new PrefKey("public_token");
    public static final PrefKey statusBaseUrl = new PrefKey("status_base_url");
    public static final PrefKey vpnDisclosureAccepted = new PrefKey("vpn_disclosure_accepted");
    public static final PrefKey smartRoutingEnabled = new PrefKey("smart_routing_enabled");
    public static final PrefKey cachedConfigJson = new PrefKey("cached_config_json");
    public static final PrefKey cachedConfigUrl = new PrefKey("cached_config_url");
    public static final PrefKey cachedConfigSavedAtMs = new PrefKey("cached_config_saved_at_ms");
}
