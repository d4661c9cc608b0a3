/*
 * DataStore edit block that stores the smart-routing value captured at construction under the
 * smartRoutingEnabled key.
 */
package app.bravavo;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;
import androidx.datastore.preferences.core.MutablePreferences;

public final class SetSmartRoutingLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object receiver;
    /**
     * Value to write; fixed for this instance and copied into each instance that create builds.
     */
    public final boolean $enabled;

    public SetSmartRoutingLambda(boolean z, Continuation continuation) {
        super(2, continuation);
        this.$enabled = z;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Passing $enabled on keeps the written value the same however many times the edit is
        // re-created.
        SetSmartRoutingLambda setSmartRoutingLambda = new SetSmartRoutingLambda(this.$enabled, continuation);
        setSmartRoutingLambda.receiver = obj;
        return setSmartRoutingLambda;
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        // Runs the body straight away and returns Unit.
        SetSmartRoutingLambda setSmartRoutingLambda = (SetSmartRoutingLambda) create((MutablePreferences) obj, (Continuation) continuation);
        Unit unitValue = Unit.INSTANCE;
        setSmartRoutingLambda.invokeSuspend(unitValue);
        return unitValue;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows a failure result before the write; otherwise the key is overwritten with
        // $enabled, whether true or false.
        ResultKt.throwOnFailure(obj);
        ((MutablePreferences) this.receiver).set(PrefKeys.smartRoutingEnabled, Boolean.valueOf(this.$enabled));
        return Unit.INSTANCE;
    }
}
