package ui.text;

/**
 * Keyboard options as codes: capitalization (a, -1 unset), auto-correct (b, null unset), keyboard
 * type (c, 0 unset), input-method action (d, -1 unset) and platform options (f, null unset).
 */
public final class Q_2 {
    public final int a;
    public final Boolean b;
    public final int c;
    public final int d;
    public final G0.b_2 f;

    public Q_2(int capitalization, Boolean autoCorrect, int keyboardType, int imeAction, G0.b_2 platformOptions) {
        this.a = capitalization;
        this.b = autoCorrect;
        this.c = keyboardType;
        this.d = imeAction;
        this.f = platformOptions;
    }
}
