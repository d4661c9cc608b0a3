package app.vpn.ui;

import app.bravavo.ConnectionState;
import app.bravavo.TrafficSnapshot;
import kotlin.ResultKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function3;

/** Combines the engine state and the traffic snapshot into a pair. */
public final class ConnectionStateCombiner
extends SuspendLambda implements Function3<Object, Object, Object, Object> {
    /** Set by invoke on a fresh instance. */
    public ConnectionState state;
    public TrafficSnapshot snapshot;

    @Override
    public final Object invoke(Object stateObj, Object snapshotObj, Object continuationObj) {
        // Each call gets its own instance with arity 3, so concurrent emissions never share the
        // state and snapshot fields of the receiver.
        ConnectionStateCombiner combine = new ConnectionStateCombiner(3, (Continuation) continuationObj);
        combine.state = (ConnectionState) stateObj;
        combine.snapshot = (TrafficSnapshot) snapshotObj;
        return combine.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons runtimeHelpers = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        ConnectionState connectionState = this.state;
        TrafficSnapshot snapshot = this.snapshot;
        // Order is fixed: first is the connection state, second the snapshot; StateUpdateLambda
        // reads them in that order.
        return new Pair(connectionState, snapshot);
    }

    public ConnectionStateCombiner(int arity, Continuation continuation) {
        super(arity, continuation);
    }
}
