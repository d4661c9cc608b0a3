package O0;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;

/**
 * The text field's value callback: stores the new value and passes its text on when the text
 * changed.
 */
public final class e_2 implements H1.c_2 {
    private final H1.c_2 onTextChange;
    private final F.W0_2 state;
    private final F.d0_2 lastText;

    public e_2(H1.c_2 onTextChange, F.W0_2 state, F.d0_2 lastText, int kind) {
        this.onTextChange = onTextChange;
        this.state = state;
        this.lastText = lastText;
    }

    @Override
    public Object invoke(Object newValue) {
        F0.z_2 value = (F0.z_2) newValue;
        ((MutableState) state).setValue(value);
        String text = value.a.text;
        if (!text.equals(lastText.getValue())) {
            lastText.setValue(text);
            onTextChange.invoke(text);
        }
        return Unit.INSTANCE;
    }
}
