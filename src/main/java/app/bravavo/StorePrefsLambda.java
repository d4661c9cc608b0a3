package app.bravavo;

import base.UnitValue;
import coroutines.Continuation;
import coroutinesimpl.SuspendLambda;
import functions.Function2;
import helpers.ComposeHelpersKt;
import preferences.MutablePreferences;
import preferences.PrefKey;
import strings.StringChecks;
import urls.UrlStrings;

/**
 * Writes a whole StoredConfig into preferences in one edit. The cache keys may be left untouched
 * so a usable cached config survives.
 */
public final class StorePrefsLambda extends SuspendLambda implements Function2 {
    public final StoredConfig $config;
    public Object receiver;

    public StorePrefsLambda(StoredConfig storedConfig, Continuation continuation) {
        super(2, continuation);
        this.$config = storedConfig;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        StorePrefsLambda storePrefsLambda = new StorePrefsLambda(this.$config, continuation);
        storePrefsLambda.receiver = obj;
        return storePrefsLambda;
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        StorePrefsLambda storePrefsLambda = (StorePrefsLambda) create((MutablePreferences) obj, (Continuation) continuation);
        UnitValue unitValue = UnitValue.INSTANCE;
        storePrefsLambda.invokeSuspend(unitValue);
        return unitValue;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ComposeHelpersKt.throwOnFailure(obj);
        MutablePreferences $this$edit = (MutablePreferences) this.receiver;
        PrefKey prefKey = PrefKeys.cachedConfigUrl;
        String str = (String) $this$edit.get(prefKey);
        if (str == null) {
            str = "";
        }
        // The stored cache URL is normalized before the comparison. $config.subscriptionUrl is
        // compared as given, so it must already be normalized.
        String oldCachedUrl = UrlStrings.normalizeUrl(str);
        // keep the existing cache when the new config carries none and the cache belongs to the same subscription
        boolean shouldPreserveFallbackProxy = StringChecks.isBlank(this.$config.cachedConfigJson) && oldCachedUrl.equals(this.$config.subscriptionUrl);
        $this$edit.put(PrefKeys.subscriptionUrl, UrlStrings.nullIfBlank(this.$config.subscriptionUrl));
        $this$edit.put(PrefKeys.publicToken, UrlStrings.nullIfBlank(this.$config.publicToken));
        // statusBaseUrl and both toggles are stored as given, without the blank-to-null step
        // applied to the other strings.
        $this$edit.put(PrefKeys.statusBaseUrl, this.$config.statusBaseUrl);
        $this$edit.put(PrefKeys.vpnDisclosureAccepted, this.$config.vpnDisclosureAccepted);
        $this$edit.put(PrefKeys.smartRoutingEnabled, this.$config.smartRoutingEnabled);
        if (!shouldPreserveFallbackProxy) {
            $this$edit.put(PrefKeys.cachedConfigJson, UrlStrings.nullIfBlank(this.$config.cachedConfigJson));
            $this$edit.set(prefKey, UrlStrings.nullIfBlank(this.$config.cachedConfigUrl));
            // With no cached JSON the saved-at time is removed too, keeping the three cache keys
            // consistent.
            if (StringChecks.isBlank(this.$config.cachedConfigJson)) {
                $this$edit.remove(PrefKeys.cachedConfigSavedAtMs);
            } else {
                // A saved-at time of zero or less is replaced with the current time, so a stored
                // cache always has a positive timestamp.
                long safeSavedAt = this.$config.cachedConfigSavedAtMs > 0 ? this.$config.cachedConfigSavedAtMs : System.currentTimeMillis();
                $this$edit.put(PrefKeys.cachedConfigSavedAtMs, new Long(safeSavedAt));
            }
        }
        return UnitValue.INSTANCE;
    }
}
