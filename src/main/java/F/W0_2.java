package F;

import androidx.compose.runtime.State;

/** A state whose value is read (the text field's remembered value). */
public interface W0_2 extends State {
}
