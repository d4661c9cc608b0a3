package su.bravavo.android.ui;

import text.TitledScreenScaffold;

import composition.Composer;

import functions.ComposableSlot3;

import layout.ButtonRowScope;

import base.UnitValue;

public final class PasteButtonContent implements ComposableSlot3 {

    /**
     * Shows only the label. The row scope and the number are unused.
     */
    private Object render(ButtonRowScope rowScope, Composer composer, Number number) {
        // 131070 is bits 1–16, so every parameter after the text takes its default.
        TitledScreenScaffold.show(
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
        return UnitValue.INSTANCE;
    }

    @Override // functions.ComposableSlot3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return render((ButtonRowScope) obj, (Composer) obj2, (Number) obj3);
    }
}
