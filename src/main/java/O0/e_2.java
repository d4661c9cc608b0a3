/*
 * Runs on every value change from the text field. The full value, selection included, always goes
 * into state, but onTextChange fires only when the text differs from lastText, so cursor moves
 * alone report nothing.
 */
package O0;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The text field's value callback: stores the new value and passes its text on when the text
 * changed.
 */
public final class e_2 implements Function1 {
    private final Function1 onTextChange;
    private final State state;
    private final MutableState lastText;

    public e_2(Function1 onTextChange, State state, MutableState lastText, int kind) {
        this.onTextChange = onTextChange;
        this.state = state;
        this.lastText = lastText;
    }

    @Override
    public Object invoke(Object newValue) {
        F0.z_2 value = (F0.z_2) newValue;
        ((MutableState) state).setValue(value);
        String text = value.a.text;
        // lastText is set before the callback, so a repeat report of the same text during the
        // callback is dropped.
        if (!text.equals(lastText.getValue())) {
            lastText.setValue(text);
            onTextChange.invoke(text);
        }
        return Unit.INSTANCE;
    }
}
