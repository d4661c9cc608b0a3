/*
 * Writes each (ConnectionState, TrafficSnapshot) pair, in the shape ConnectionStateCombiner
 * returns, into the view model's uiState. emit forwards to invoke, which uses create to build a
 * fresh instance holding the pair and runs invokeSuspend on it directly. The update loops on
 * compareAndSet and leaves every field except engine status and traffic as it was.
 */
package app.vpn.ui;

import app.bravavo.ConnectionState;
import app.bravavo.TrafficSnapshot;
import kotlin.ResultKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.MutableStateFlow;

public final class StateUpdateLambda
        extends SuspendLambda
        implements Function2<Object, Object, Object>, FlowCollector<Object> {

    /**
     * Set only on instances made by create; invokeSuspend casts it to Pair, so a non-Pair value
     * throws ClassCastException.
     */
    public Object pair;
    public final SubscriptionViewModel viewModel;

    public StateUpdateLambda(
            SubscriptionViewModel subscriptionViewModel,
            Continuation continuation
    ) {

        // Arity 2 matches the Function2 signature of a value plus a continuation.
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

        // The result of invokeSuspend is dropped and Unit is returned; the shown body never
        // suspends, so the state is already written when invoke returns.
        state.invokeSuspend(unitValue);

        return unitValue;
    }

    /** Collects each pair through invoke, so the combined flow can collect into this lambda. */
    @Override
    public Object emit(Object value, Continuation continuation) {
        return invoke(value, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);

        Pair pair =
                (Pair) this.pair;

        ConnectionState connectionState =
                (ConnectionState) pair.getFirst();

        TrafficSnapshot snapshot =
                (TrafficSnapshot) pair.getSecond();

        MutableStateFlow<BravaVoUiState> stateFlow =
                viewModel.uiState;

        // Retries until the compare-and-set of the new state succeeds.
        while (true) {
            BravaVoUiState uiState =
                    stateFlow.getValue();

            // If the stored config has no usable source, engine status becomes NoConfig whatever
            // state the pair carries, while traffic still takes the new snapshot. If another
            // writer changed uiState in between, compareAndSet fails and the loop reads the state
            // again.
            if (stateFlow.compareAndSet(uiState,
                    uiState.copy(uiState.getConfig(), uiState.getLinkInput(),
                            uiState.getConfig().hasUsableSource() ? connectionState : ConnectionState.NoConfig,
                            snapshot, uiState.getAccess(), uiState.getMessage(), uiState.isBusy(), uiState.getSettingsOpen(), uiState.isConfigLoaded(), uiState.isEditingConfig()))) {
                return Unit.INSTANCE;
            }
        }
    }
}
