package F0;

/** Input-method options resolved from the keyboard options; g holds the defaults. */
public final class n_2 {
    /**
     * The defaults: not single-line, capitalization code 0, autocorrect on, keyboard type and
     * action code both 1, and the shared platform options.
     */
    public static final n_2 g = new n_2(false, 0, true, 1, 1, G0.b_2.g);
    public final boolean singleLine;
    /**
     * A capitalization code, compared with o_2.a.
     */
    public final int capitalization;
    public final boolean autoCorrect;
    /**
     * A keyboard type code, compared with p_2.a.
     */
    public final int keyboardType;
    /**
     * An input-method action code, compared with m_2.a.
     */
    public final int imeAction;
    public final G0.b_2 platformOptions;

    public n_2(boolean singleLine, int capitalization, boolean autoCorrect, int keyboardType, int imeAction, G0.b_2 platformOptions) {
        this.singleLine = singleLine;
        this.capitalization = capitalization;
        this.autoCorrect = autoCorrect;
        this.keyboardType = keyboardType;
        this.imeAction = imeAction;
        this.platformOptions = platformOptions;
    }
}
