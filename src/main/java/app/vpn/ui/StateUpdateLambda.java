package app.vpn.ui;

import app.bravavo.ConnectionState;
import app.bravavo.TrafficSnapshot;
import common.ComposeHelpersKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Writes a combined (state, snapshot) pair into the view model's uiState.
 */
public final class StateUpdateLambda
        extends SuspendLambda
        implements Function2 {

    public Object pair;
    public final SubscriptionViewModel viewModel;

    public StateUpdateLambda(
            SubscriptionViewModel subscriptionViewModel,
            Continuation continuation
    ) {

        super(2, continuation);
        viewModel = subscriptionViewModel;
    }

    @Override
    public final Continuation create(
            Object value,
            Continuation continuation
    ) {

        StateUpdateLambda state =
                new StateUpdateLambda(viewModel, continuation);

        // The pair is stored on the new instance; invokeSuspend reads it from there, never from
        // the receiver.
        state.pair = value;

        return state;
    }

    @Override
    public final Object invoke(
            Object pairObj,
            Object continuationObj
    ) {

        StateUpdateLambda state =
                (StateUpdateLambda) create((Pair) pairObj, (Continuation) continuationObj);

        Unit unitValue =
                Unit.INSTANCE;

        // Whatever invokeSuspend returns is dropped; the caller always gets Unit.
        state.invokeSuspend(unitValue);

        return unitValue;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended =
                CoroutineSingletons.COROUTINE_SUSPENDED;

        ComposeHelpersKt.throwOnFailure(result);

        Pair pair =
                (Pair) this.pair;

        ConnectionState connectionState =
                (ConnectionState) pair.getFirst();

        TrafficSnapshot snapshot =
                (TrafficSnapshot) pair.getSecond();

        V1.Q_2 stateFlow =
                viewModel.uiState;

        // Retries until the compare-and-set of the new state succeeds.
        while (true) {
            // The copy is rebuilt from the freshly read value on each retry, so fields another
            // writer changed in between are kept.
            Object value =
                    stateFlow.getValue();

            VpnUiState uiState =
                    (VpnUiState) value;

            // Without a stored config the shown state is forced to NoConfig, whatever the engine
            // reports.
            if (stateFlow.k(value,
                    VpnUiState.copy(uiState, null, null,
                            uiState.config.isConfigured() ? connectionState : ConnectionState.NoConfig,
                            snapshot, null, null, false, false, false, false, 1011))) {
                return Unit.INSTANCE;
            }
        }
    }
}
