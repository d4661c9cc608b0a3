package app.bravavo;

import base.UnitValue;
import coroutines.Continuation;
import coroutinesimpl.SuspendLambda;
import functions.Function2;
import helpers.ComposeHelpersKt;
import preferences.MutablePreferences;

/**
 * Preference edit that marks the VPN disclosure as accepted. It only ever writes true.
 * ResetPrefsLambda keeps the value, while StorePrefsLambda may write false from a config.
 */
public final class SetDisclosureAcceptedLambda extends SuspendLambda implements Function2 {
    public Object receiver;

    public SetDisclosureAcceptedLambda(int i, Continuation continuation) {
        super(i, continuation);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        SetDisclosureAcceptedLambda setDisclosureAcceptedLambda = new SetDisclosureAcceptedLambda(2, continuation);
        setDisclosureAcceptedLambda.receiver = obj;
        return setDisclosureAcceptedLambda;
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        SetDisclosureAcceptedLambda setDisclosureAcceptedLambda = (SetDisclosureAcceptedLambda) create((MutablePreferences) obj, (Continuation) continuation);
        UnitValue unitValue = UnitValue.INSTANCE;
        setDisclosureAcceptedLambda.invokeSuspend(unitValue);
        return unitValue;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ComposeHelpersKt.throwOnFailure(obj);
        ((MutablePreferences) this.receiver).put(PrefKeys.vpnDisclosureAccepted, Boolean.TRUE);
        return UnitValue.INSTANCE;
    }
}
