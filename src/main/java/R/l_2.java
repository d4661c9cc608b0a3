package R;

import androidx.compose.ui.Modifier;

/** The empty Modifier. */
public final class l_2 {
    public static final Modifier a = Modifier.Companion;

    private l_2() {
    }
}
