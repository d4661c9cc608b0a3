/*
 * Slot content for a row that passes the fixed label "Вставить" and the composer to I0_2.b,
 * leaving the other arguments at null, zero or false.
 */
package su.bravavo.android.ui;

import C.I0_2;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function3;

import androidx.compose.foundation.layout.RowScope;

import kotlin.Unit;

public final class PasteButtonContent implements Function3 {

    /**
     * The row scope and the number argument are not used, and the result is always Unit.
     */
    private Object render(RowScope rowScope, Composer composer, Number number) {
        I0_2.b(
            "Вставить",
            null,
            0L,
            0L,
            null,
            null,
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            null,
            composer,
            6,
            0,
            131070
        );
        return Unit.INSTANCE;
    }

    @Override // functions.ComposableSlot3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return render((RowScope) obj, (Composer) obj2, (Number) obj3);
    }
}
