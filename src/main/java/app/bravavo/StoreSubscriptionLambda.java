/*
 * DataStore edit block that records a fetched subscription: the subscription URL, public token and
 * cached config JSON, tagged with that URL and the current time. It first compares the config's
 * URL with the subscription URL already stored and writes nothing if they differ.
 */
package app.bravavo;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;
import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import urls.UrlStrings;

public final class StoreSubscriptionLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * JSON to cache, passed in separately rather than read from the config.
     */
    public final String $cachedConfigJson;
    public final StoredConfig $config;
    public Object receiver;

    public StoreSubscriptionLambda(StoredConfig storedConfig, String str, Continuation continuation) {
        super(2, continuation);
        this.$config = storedConfig;
        this.$cachedConfigJson = str;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        StoreSubscriptionLambda storeSubscriptionLambda = new StoreSubscriptionLambda(this.$config, this.$cachedConfigJson, continuation);
        storeSubscriptionLambda.receiver = obj;
        return storeSubscriptionLambda;
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        StoreSubscriptionLambda storeSubscriptionLambda = (StoreSubscriptionLambda) create((MutablePreferences) obj, (Continuation) continuation);
        Unit unitValue = Unit.INSTANCE;
        storeSubscriptionLambda.invokeSuspend(unitValue);
        return unitValue;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        MutablePreferences mutable = (MutablePreferences) this.receiver;
        Preferences.Key<String> prefKey = PrefKeys.subscriptionUrl;
        // An absent stored URL is read as an empty string before normalizing.
        String it = (String) mutable.get(prefKey);
        if (it == null) {
            it = "";
        }
        String requestedUrl = UrlStrings.normalizeUrl(it);
        // only store the result if the subscription has not changed meanwhile
        if (!requestedUrl.equals(this.$config.getSubscriptionUrl())) {
            // Returning here leaves every key as it was, including any previous cache.
            return Unit.INSTANCE;
        }
        mutable.set(prefKey, UrlStrings.nullIfBlank(this.$config.getSubscriptionUrl()));
        mutable.set(PrefKeys.publicToken, UrlStrings.nullIfBlank(this.$config.getPublicToken()));
        mutable.set(PrefKeys.cachedConfigJson, UrlStrings.nullIfBlank(this.$cachedConfigJson));
        // The cache is tagged with the subscription URL, which StorePrefsLambda later checks
        // before keeping a cache.
        mutable.set(PrefKeys.cachedConfigUrl, UrlStrings.nullIfBlank(this.$config.getSubscriptionUrl()));
        // The timestamp is always the current time, unlike StorePrefsLambda, which keeps a
        // positive saved-at taken from the config.
        mutable.set(PrefKeys.cachedConfigSavedAtMs, new Long(System.currentTimeMillis()));
        return Unit.INSTANCE;
    }
}
