/*
 * DataStore edit block that runs against MutablePreferences: it reads the two toggle keys, removes
 * the six subscription and cache keys, then writes the toggles back.
 */
package app.bravavo;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;
import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;

// Clears the stored subscription and cached config while keeping the two user toggles.
public final class ResetPrefsLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object receiver;

    public ResetPrefsLambda(int i, Continuation continuation) {
        super(i, continuation);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each create returns a fresh instance bound to the given preferences as its receiver;
        // arity 2 matches the (preferences, continuation) call.
        ResetPrefsLambda resetPrefsLambda = new ResetPrefsLambda(2, continuation);
        resetPrefsLambda.receiver = obj;
        return resetPrefsLambda;
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        // Runs the whole edit synchronously through invokeSuspend and returns Unit, since the body
        // never suspends.
        ResetPrefsLambda resetPrefsLambda = (ResetPrefsLambda) create((MutablePreferences) obj, (Continuation) continuation);
        Unit unitValue = Unit.INSTANCE;
        resetPrefsLambda.invokeSuspend(unitValue);
        return unitValue;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the value passed in is a failure result, before any key is touched.
        ResultKt.throwOnFailure(obj);
        MutablePreferences mutable = (MutablePreferences) this.receiver;
        Preferences.Key<Boolean> prefKey = PrefKeys.vpnDisclosureAccepted;
        Boolean bool = (Boolean) mutable.get(prefKey);
        boolean z = false;
        // An absent toggle is read as false, so after the reset both toggle keys exist explicitly
        // even if they were never set before.
        boolean booleanValue = bool != null ? bool.booleanValue() : false;
        Preferences.Key<Boolean> prefKey2 = PrefKeys.smartRoutingEnabled;
        Boolean bool2 = (Boolean) mutable.get(prefKey2);
        if (bool2 != null) {
            z = bool2.booleanValue();
        }
        mutable.remove(PrefKeys.subscriptionUrl);
        mutable.remove(PrefKeys.publicToken);
        mutable.remove(PrefKeys.statusBaseUrl);
        mutable.remove(PrefKeys.cachedConfigJson);
        mutable.remove(PrefKeys.cachedConfigUrl);
        mutable.remove(PrefKeys.cachedConfigSavedAtMs);
        mutable.set(prefKey, Boolean.valueOf(booleanValue));
        mutable.set(prefKey2, Boolean.valueOf(z));
        return Unit.INSTANCE;
    }
}
