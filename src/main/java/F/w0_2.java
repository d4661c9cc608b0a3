/*
 * Runs as a side effect after composition. It writes value into state only when the two differ by
 * equals, so an unchanged value causes no state write and no extra recomposition.
 */
package F;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** The text field's side effect: the remembered value catches up with the value given. */
public final class w0_2 implements Function0 {
    private final Object value;
    private final State state;

    public w0_2(Object value, int kind, State state) {
        this.value = value;
        this.state = state;
    }

    @Override
    public Object invoke() {
        // value must not be null, and state must be a MutableState, since the write casts to it.
        if (!value.equals(state.getValue())) {
            ((MutableState) state).setValue(value);
        }
        return Unit.INSTANCE;
    }
}
