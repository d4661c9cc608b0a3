package app.bravavo;

import base.UnitValue;
import coroutines.Continuation;
import coroutinesimpl.SuspendLambda;
import functions.Function2;
import helpers.ComposeHelpersKt;
import preferences.MutablePreferences;

/**
 * Preference edit that stores the smart-routing toggle. create copies $enabled into each new
 * instance, so every run writes the value captured at construction.
 */
public final class SetSmartRoutingLambda extends SuspendLambda implements Function2 {
    public Object receiver;
    public final boolean $enabled;

    public SetSmartRoutingLambda(boolean z, Continuation continuation) {
        super(2, continuation);
        this.$enabled = z;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        SetSmartRoutingLambda setSmartRoutingLambda = new SetSmartRoutingLambda(this.$enabled, continuation);
        setSmartRoutingLambda.receiver = obj;
        return setSmartRoutingLambda;
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        SetSmartRoutingLambda setSmartRoutingLambda = (SetSmartRoutingLambda) create((MutablePreferences) obj, (Continuation) continuation);
        UnitValue unitValue = UnitValue.INSTANCE;
        setSmartRoutingLambda.invokeSuspend(unitValue);
        return unitValue;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Overwrites the key unconditionally, so the last edit to run wins.
        ComposeHelpersKt.throwOnFailure(obj);
        ((MutablePreferences) this.receiver).put(PrefKeys.smartRoutingEnabled, Boolean.valueOf(this.$enabled));
        return UnitValue.INSTANCE;
    }
}
