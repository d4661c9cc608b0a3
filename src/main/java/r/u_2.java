/*
 * A singleton bridge to ColumnScope.weight. The result always starts from an empty Modifier with
 * weight 1, so callers chain other modifiers onto it.
 */
package r;

import androidx.compose.foundation.layout.ColumnScopeInstance;
import androidx.compose.ui.Modifier;

/** The column scope: a(fill) is Modifier.weight(1f, fill). */
public final class u_2 {
    public static final u_2 a = new u_2();

    private u_2() {
    }

    public Modifier a(boolean fill) {
        return ColumnScopeInstance.INSTANCE.weight(Modifier.Companion, 1f, fill);
    }
}
