/*
 * DataStore edit block that writes a whole StoredConfig into preferences. It always writes the
 * subscription URL, token, status base URL and both toggles. It writes the three cache keys unless
 * the existing cache is kept for the same subscription.
 */
package app.bravavo;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;
import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import kotlin.text.StringsKt;
import urls.UrlStrings;

public final class StorePrefsLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * The config to persist, carried into each instance that create builds.
     */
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
        Unit unitValue = Unit.INSTANCE;
        storePrefsLambda.invokeSuspend(unitValue);
        return unitValue;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        MutablePreferences $this$edit = (MutablePreferences) this.receiver;
        Preferences.Key<String> prefKey = PrefKeys.cachedConfigUrl;
        // A missing cached URL becomes an empty string before normalizing, so the comparison below
        // never sees null.
        String str = (String) $this$edit.get(prefKey);
        if (str == null) {
            str = "";
        }
        // The match needs the config's subscription URL to equal this normalized string exactly;
        // blank new JSON with an equal URL keeps the cache, while blank JSON with a different URL
        // clears it.
        String oldCachedUrl = UrlStrings.normalizeUrl(str);
        // keep the existing cache when the new config carries none and the cache belongs to the same subscription
        boolean shouldPreserveFallbackProxy = StringsKt.isBlank(this.$config.getCachedConfigJson()) && oldCachedUrl.equals(this.$config.getSubscriptionUrl());
        $this$edit.set(PrefKeys.subscriptionUrl, UrlStrings.nullIfBlank(this.$config.getSubscriptionUrl()));
        $this$edit.set(PrefKeys.publicToken, UrlStrings.nullIfBlank(this.$config.getPublicToken()));
        $this$edit.set(PrefKeys.statusBaseUrl, this.$config.getStatusBaseUrl());
        $this$edit.set(PrefKeys.vpnDisclosureAccepted, this.$config.getVpnDisclosureAccepted());
        $this$edit.set(PrefKeys.smartRoutingEnabled, this.$config.getSmartRoutingEnabled());
        // When the cache is kept, the cached JSON, its URL and its saved-at time all stay exactly
        // as they were.
        if (!shouldPreserveFallbackProxy) {
            $this$edit.set(PrefKeys.cachedConfigJson, UrlStrings.nullIfBlank(this.$config.getCachedConfigJson()));
            $this$edit.set(prefKey, UrlStrings.nullIfBlank(this.$config.getCachedConfigUrl()));
            // With blank JSON the saved-at key is removed, so no timestamp outlives the cache it
            // described.
            if (StringsKt.isBlank(this.$config.getCachedConfigJson())) {
                $this$edit.remove(PrefKeys.cachedConfigSavedAtMs);
            } else {
                // A saved-at of zero or less is replaced by the current time; a config carrying 0
                // is stamped now, while one carrying 1700 keeps 1700.
                long safeSavedAt = this.$config.getCachedConfigSavedAtMs() > 0 ? this.$config.getCachedConfigSavedAtMs() : System.currentTimeMillis();
                $this$edit.set(PrefKeys.cachedConfigSavedAtMs, new Long(safeSavedAt));
            }
        }
        return Unit.INSTANCE;
    }
}
