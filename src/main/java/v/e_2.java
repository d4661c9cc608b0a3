package v;

import kotlin.Unit;

/** The default text-layout callback: does nothing. */
public final class e_2 {
    public static final H1.c_2 g = layout -> Unit.INSTANCE;

    private e_2() {
    }
}
