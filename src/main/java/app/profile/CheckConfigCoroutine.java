/*
 * Suspend lambda that passes a captured configuration text to Libbox.checkConfig and finishes with
 * Unit. It never suspends, so invokeSuspend does all its work in one pass and any exception from
 * checkConfig reaches whoever runs the lambda.
 */
package app.profile;

import io.nekohasekai.libbox.Libbox;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class CheckConfigCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String $configText;

    public CheckConfigCoroutine(String configText, Continuation completion) {
        super(2, completion);
        this.$configText = configText;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        // Each start gets a fresh instance carrying the same text, so one lambda object can be
        // launched more than once.
        return new CheckConfigCoroutine(this.$configText, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CheckConfigCoroutine checkConfigCoroutine = (CheckConfigCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        // The value of invokeSuspend is discarded; invoke returns Unit unless checkConfig throws.
        checkConfigCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        Libbox.checkConfig(this.$configText);
        return Unit.INSTANCE;
    }
}
