package v;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** The default text-layout callback: does nothing. */
public final class e_2 {
    public static final Function1 g = layout -> Unit.INSTANCE;

    private e_2() {
    }
}
