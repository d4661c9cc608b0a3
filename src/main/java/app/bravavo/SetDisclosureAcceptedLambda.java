/*
 * DataStore edit block that marks the VPN disclosure as accepted; it only ever writes true and
 * runs to completion without suspending.
 */
package app.bravavo;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;
import androidx.datastore.preferences.core.MutablePreferences;

public final class SetDisclosureAcceptedLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object receiver;

    public SetDisclosureAcceptedLambda(int i, Continuation continuation) {
        super(i, continuation);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Builds a new instance per edit with the preferences as its receiver; no other state is
        // captured.
        SetDisclosureAcceptedLambda setDisclosureAcceptedLambda = new SetDisclosureAcceptedLambda(2, continuation);
        setDisclosureAcceptedLambda.receiver = obj;
        return setDisclosureAcceptedLambda;
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        // Creates a bound copy and runs its body at once, always returning Unit.
        SetDisclosureAcceptedLambda setDisclosureAcceptedLambda = (SetDisclosureAcceptedLambda) create((MutablePreferences) obj, (Continuation) continuation);
        Unit unitValue = Unit.INSTANCE;
        setDisclosureAcceptedLambda.invokeSuspend(unitValue);
        return unitValue;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failure result rethrows here, so the flag is written only on a normal resume.
        ResultKt.throwOnFailure(obj);
        ((MutablePreferences) this.receiver).set(PrefKeys.vpnDisclosureAccepted, Boolean.TRUE);
        return Unit.INSTANCE;
    }
}
