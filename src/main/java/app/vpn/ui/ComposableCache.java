/*
 * Builds ten N.b_2 objects once, in the static initializer that runs when the class is first
 * loaded, and exposes each as a final static field so callers reuse the same instance. Each is
 * created from an int, a shared content object taken from DialogButtons, ScreenContent or
 * ScreenContentRenderer, and false. Fields are assigned two at a time, after both objects of a
 * pair are built. Reading a ScreenContent constant here runs that class's own static initializer
 * first, and that initializer does not refer back to this class, so the wrapped constant is
 * already built.
 */
package app.vpn.ui;

/** Holds singleton composable lambdas. */
public abstract class ComposableCache {
    /**
     * Four fields wrap DialogButtons constants (cancelLabel, doneLabel, continueLabel,
     * accountButtonContent), three wrap ScreenContent instances and three wrap
     * ScreenContentRenderer instances.
     */
    public static final N.b_2 cancelLabel;
    public static final N.b_2 settingsIconContent;
    public static final N.b_2 doneLabel;
    public static final N.b_2 emptyText;
    public static final N.b_2 addButtonLabel;
    public static final N.b_2 continueLabel;
    public static final N.b_2 statusTitle;
    public static final N.b_2 messageText;
    public static final N.b_2 accountButtonContent;
    public static final N.b_2 settingsTitle;

    static {
        DialogButtons dialogButtons =
                DialogButtons.CANCEL_BUTTON;

        // The third constructor argument is false for every entry built in this block.
        N.b_2 composableLambda =
                new N.b_2(
                        -1113471037,
                        dialogButtons,
                        false
                );

        // subtitledVariant is variant 1, which passes ComposeHelpersKt.settingsIcon() to C.W_2.b,
        // so settingsIconContent renders an icon rather than a subtitle.
        ScreenContent screenContent =
                ScreenContent.subtitledVariant;

        N.b_2 composableLambda2 =
                new N.b_2(
                        -65890726,
                        screenContent,
                        false
                );

        // Fields are assigned in pairs after both lambdas are built; cancelLabel wraps
        // DialogButtons.CANCEL_BUTTON, settingsIconContent ScreenContent variant 1.
        cancelLabel = composableLambda;
        settingsIconContent = composableLambda2;

        // doneLabel wraps the CONFIRM_BUTTON constant; no constant named after done is used.
        DialogButtons dialogButtons2 =
                DialogButtons.CONFIRM_BUTTON;

        N.b_2 composableLambda3 =
                new N.b_2(
                        -1675498084,
                        dialogButtons2,
                        false
                );

        // emptyText wraps the empty-text variant, so it draws an empty string.
        ScreenContent screenContent2 =
                ScreenContent.emptyVariant;

        N.b_2 composableLambda4 =
                new N.b_2(
                        1219561115,
                        screenContent2,
                        false
                );

        doneLabel = composableLambda3;
        emptyText = composableLambda4;

        // addButtonLabel, statusTitle and messageText all wrap ScreenContentRenderer instances.
        ScreenContentRenderer screenContentRenderer =
                ScreenContentRenderer.buttonLabel;

        N.b_2 composableLambda5 =
                new N.b_2(
                        1125451335,
                        screenContentRenderer,
                        false
                );

        DialogButtons dialogButtons3 =
                DialogButtons.CONTINUE_BUTTON;

        N.b_2 composableLambda6 =
                new N.b_2(
                        335635539,
                        dialogButtons3,
                        false
                );

        addButtonLabel = composableLambda5;
        continueLabel = composableLambda6;

        // statusTitle wraps valueText and messageText wraps fallbackText; field names and constant
        // names do not match one to one, so check ScreenContentRenderer before reusing either.
        ScreenContentRenderer renderer =
                ScreenContentRenderer.valueText;

        N.b_2 composableLambda7 =
                new N.b_2(
                        -1538787559,
                        renderer,
                        false
                );

        ScreenContentRenderer renderer2 =
                ScreenContentRenderer.fallbackText;

        N.b_2 composableLambda8 =
                new N.b_2(
                        236296757,
                        renderer2,
                        false
                );

        statusTitle = composableLambda7;
        messageText = composableLambda8;

        // accountButtonContent is the content SettingsScreenContent passes to its button slot.
        DialogButtons dialogButtons4 =
                DialogButtons.CABINET_BUTTON;

        N.b_2 composableLambda9 =
                new N.b_2(
                        -814566551,
                        dialogButtons4,
                        false
                );

        // settingsTitle wraps variant 0, the settings title text.
        ScreenContent screenContent3 =
                ScreenContent.titledVariant;

        N.b_2 composableLambda10 =
                new N.b_2(
                        1767590320,
                        screenContent3,
                        false
                );

        // This is the last pair, so all ten fields are set once the static block finishes.
        accountButtonContent = composableLambda9;
        settingsTitle = composableLambda10;
    }
}
