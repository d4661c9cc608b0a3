package ui.text;

import androidx.compose.foundation.interaction.MutableInteractionSource;
import androidx.compose.foundation.text.BasicTextFieldKt;
import androidx.compose.foundation.text.KeyboardActions;
import androidx.compose.foundation.text.KeyboardOptions;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.input.VisualTransformation;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

/**
 * The core text field StringTextField hands its resolved value and options to; drawn by the
 * library's own BasicTextField over the value's text (single line when not softWrap).
 */
public final class O_2 {
    private O_2() {
    }

    public static void c(F0.z_2 value, Function1 onValueChange, Modifier modifier, TextStyle textStyle, VisualTransformation transformation, Function1 onTextLayout, MutableInteractionSource interactionSource, Brush cursorBrush, boolean softWrap, int maxLines, int minLines, F0.n_2 imeOptions, KeyboardActions keyboardActions, boolean enabled, boolean readOnly, Function3 decorationBox, Composer composer, int changed, int changed1) {
        BasicTextFieldKt.BasicTextField(value.a.text, text -> { onValueChange.invoke(new F0.z_2(text, value.b, 2)); return Unit.INSTANCE; }, modifier, enabled, readOnly, textStyle, KeyboardOptions.Companion.getDefault(), keyboardActions, !softWrap, maxLines, minLines, transformation, (Function1) onTextLayout, interactionSource, cursorBrush, decorationBox, composer, 0, 0, 0);
    }
}
