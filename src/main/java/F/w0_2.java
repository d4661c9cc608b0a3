package F;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;

/** The text field's side effect: the remembered value catches up with the value given. */
public final class w0_2 implements H1.a_2 {
    private final Object value;
    private final W0_2 state;

    public w0_2(Object value, int kind, W0_2 state) {
        this.value = value;
        this.state = state;
    }

    @Override
    public Object invoke() {
        if (!value.equals(state.getValue())) {
            ((MutableState) state).setValue(value);
        }
        return Unit.INSTANCE;
    }
}
