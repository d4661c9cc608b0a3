package F;

import androidx.compose.runtime.MutableState;
import kotlin.jvm.functions.Function1;

/** A snapshot MutableState (from F.d_2.G), readable as a W0_2. */
public final class d0_2 implements MutableState, W0_2 {
    private final MutableState state;

    d0_2(MutableState state) {
        this.state = state;
    }

    @Override public Object getValue() { return state.getValue(); }
    @Override public void setValue(Object value) { state.setValue(value); }
    @Override public Object component1() { return state.component1(); }
    @Override public Function1 component2() { return state.component2(); }
}
