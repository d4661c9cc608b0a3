/*
 * Composable that adapts a String text field into a call to ui.text.O_2.c, which takes an F0.z_2
 * value instead. A remembered MutableState holds that value; each full pass builds a fresh one
 * from the current text while keeping the state's selection and composition, and hands a w0_2 over
 * both to F.d_2.f. Keyboard options resolve into an F0.n_2 with fallbacks, and onTextChange is
 * wrapped in a remembered O0.e_2 with the state and the last text.
 */
package ui.text;

import F.w0_2;

import androidx.compose.foundation.interaction.MutableInteractionSource;
import androidx.compose.foundation.text.KeyboardActions;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.SnapshotMutationPolicy;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.State;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.input.VisualTransformation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

public abstract class StringTextField {
    static {
        float size = 40;
        j2.d_2.a(size, size);
    }

    public static final void render(String text, Function1 onTextChange, Modifier modifier, boolean enabled, boolean readOnly, TextStyle textStyle, ui.text.Q_2 keyboardOptions, KeyboardActions keyboardActions, boolean singleLine, int maxLines, int minLines, VisualTransformation transformation, Function1 onLayout, MutableInteractionSource interactionSource, Brush brush, Function3 decoration, Composer composer, int changed, int changed1) {
        int dirty;
        // Pairs with endRestartGroup at the end, which both the skip path and the full path reach.
        composer.startRestartGroup(945255183);
        if ((changed & 6) == 0) {
            // Each argument owns three bits of changed; if the caller left text's bits zero, the
            // composer's comparison sets 4 when changed or 2 when not.
            dirty = (composer.changed(text) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 48) == 0) {
            // changedInstance compares the lambda by identity rather than by equals.
            dirty |= composer.changedInstance(onTextChange) ? 32 : 16;
        }
        if ((changed & 384) == 0) {
            dirty |= composer.changed(modifier) ? 256 : 128;
        }
        if ((changed & 3072) == 0) {
            dirty |= composer.changed(enabled) ? 2048 : 1024;
        }
        if ((changed & 24576) == 0) {
            dirty |= composer.changed(readOnly) ? 16384 : 8192;
        }
        if ((changed & 196608) == 0) {
            dirty |= composer.changed(textStyle) ? 131072 : 65536;
        }
        if ((1572864 & changed) == 0) {
            dirty |= composer.changed(keyboardOptions) ? 1048576 : 524288;
        }
        if ((12582912 & changed) == 0) {
            dirty |= composer.changed(keyboardActions) ? 8388608 : 4194304;
        }
        if ((100663296 & changed) == 0) {
            dirty |= composer.changed(singleLine) ? 67108864 : 33554432;
        }
        if ((805306368 & changed) == 0) {
            // maxLines fills the last slot of changed, so minLines and later arguments use the
            // slots of changed1.
            dirty |= composer.changed(maxLines) ? 536870912 : 268435456;
        }
        int dirty1 = (changed1 & 6) == 0 ? changed1 | (composer.changed(minLines) ? 4 : 2) : changed1;
        if ((changed1 & 48) == 0) {
            dirty1 |= composer.changed(transformation) ? 32 : 16;
        }
        // 384 fills onLayout's slot without any comparison, so onLayout alone never blocks a skip.
        int dirty2 = dirty1 | 384;
        if ((changed1 & 3072) == 0) {
            dirty2 |= composer.changed(interactionSource) ? 2048 : 1024;
        }
        if ((changed1 & 24576) == 0) {
            dirty2 |= composer.changed(brush) ? 16384 : 8192;
        }
        if ((changed1 & 196608) == 0) {
            dirty2 |= composer.changedInstance(decoration) ? 131072 : 65536;
        }
        Function1 layoutCallback;
        // Skip recomposition when no tracked argument changed
        if ((306783379 & dirty) == 306783378 && (dirty2 & 74899) == 74898 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            layoutCallback = onLayout;
        } else {
            composer.startDefaults();
            // The caller's onLayout is kept only when bit 0 of changed is set and
            // getDefaultsInvalid() is false; otherwise v.e_2.g replaces it.
            if ((changed & 1) != 0 && !composer.getDefaultsInvalid()) {
                composer.skipToGroupEnd();
                layoutCallback = onLayout;
            } else {
                layoutCallback = v.e_2.g;
            }
            composer.endDefaults();
            Object remembered = composer.rememberedValue();
            Object emptyMarker = Composer.Companion.getEmpty();
            SnapshotMutationPolicy policy = SnapshotStateKt.structuralEqualityPolicy();
            if (remembered == emptyMarker) {
                // First composition only: the state starts from text via F0.z_2 with structural
                // equality, so setting an equal value notifies no reader.
                remembered = F.d_2.G(new F0.z_2(text, 0L, 6), policy);
                composer.updateRememberedValue(remembered);
            }
            State fieldState = (MutableState) remembered;
            F0.z_2 current = (F0.z_2) fieldState.getValue();
            long selection = current.b;
            z0.f_2 annotatedText = new z0.f_2(text, null, 6);
            z0.G_2 composition = current.c;
            // Text always comes from the argument while selection and composition carry over from
            // the state, so new outside text replaces the content without resetting those two.
            F0.z_2 fieldValue = new F0.z_2(annotatedText, selection, composition);
            boolean fieldValueChanged = composer.changed(fieldValue);
            Object syncEffect = composer.rememberedValue();
            // The w0_2 is rebuilt only on the first pass or when fieldValue differs from the
            // previous pass.
            if (fieldValueChanged || syncEffect == emptyMarker) {
                syncEffect = new w0_2(fieldValue, 13, fieldState);
                composer.updateRememberedValue(syncEffect);
            }
            F.d_2.f((Function0) syncEffect, composer);
            // Only a slot value of exactly 4 counts as changed, e.g. 2 or 6 does not, and only
            // then is the last-text state re-created.
            boolean textChanged = (dirty & 14) == 4;
            Object lastTextValue = composer.rememberedValue();
            if (textChanged || lastTextValue == emptyMarker) {
                lastTextValue = F.d_2.G(text, policy);
                composer.updateRememberedValue(lastTextValue);
            }
            MutableState lastText = (MutableState) lastTextValue;
            // getClass throws NullPointerException here if keyboardOptions is null, before any of
            // its fields is read.
            keyboardOptions.getClass();
            Object defaultOptions = F0.n_2.g;
            int modeCode = keyboardOptions.a;
            F0.o_2 mode = new F0.o_2(modeCode);
            if (F0.o_2.a(modeCode, -1)) {
                mode = null;
            }
            // A mode code equal to -1 by F0.o_2.a resolves to 0; any other code, e.g. 3, is kept.
            int resolvedMode = mode != null ? mode.a : 0;
            Boolean switchSetting = keyboardOptions.b;
            boolean switchOn = switchSetting != null ? switchSetting.booleanValue() : true;
            int typeCode = keyboardOptions.c;
            F0.p_2 type = new F0.p_2(typeCode);
            if (F0.p_2.a(typeCode, 0)) {
                type = null;
            }
            // A type code equal to 0 resolves to 1; other codes are kept, and a null switch
            // setting above resolves to true.
            int resolvedType = type != null ? type.a : 1;
            int actionCode = keyboardOptions.d;
            F0.m_2 action = new F0.m_2(actionCode);
            if (F0.m_2.a(actionCode, -1)) {
                action = null;
            }
            // An action code equal to -1 resolves to 1; other codes are kept.
            int resolvedAction = action != null ? action.a : 1;
            G0.b_2 extraSetting = keyboardOptions.f;
            G0.b_2 extra = extraSetting == null ? G0.b_2.g : extraSetting;
            F0.n_2 inputOptions = new F0.n_2(singleLine, resolvedMode, switchOn, resolvedType, resolvedAction, extra);
            boolean multiLine = !singleLine;
            int effectiveMinLines = singleLine ? 1 : minLines;
            // singleLine overrides both limits, e.g. minLines 2 and maxLines 5 both become 1;
            // otherwise they pass through unchecked.
            int effectiveMaxLines = singleLine ? 1 : maxLines;
            // The non-short-circuit | makes composer.changed(lastText) run on every pass; the
            // callback is rebuilt when onTextChange's slot reads 32 or the lastText state object
            // differs.
            boolean callbackChanged = ((dirty & 112) == 32) | composer.changed(lastText);
            Object callback = composer.rememberedValue();
            if (callbackChanged || callback == emptyMarker) {
                callback = new O0.e_2(onTextChange, fieldState, lastText, 10);
                composer.updateRememberedValue(callback);
            }
            Function1 valueCallback = (Function1) callback;
            // The last two ints repack bits of dirty and dirty2 by shift and mask for the callee,
            // e.g. dirty & 896 keeps modifier's bits in place.
            ui.text.O_2.c(fieldValue, valueCallback, modifier, textStyle, transformation, layoutCallback, interactionSource, brush, multiLine, effectiveMaxLines, effectiveMinLines, inputOptions, keyboardActions, enabled, readOnly, decoration, composer, (dirty & 896) | ((dirty >> 6) & 7168) | ((dirty2 << 9) & 57344) | ((dirty2 << 9) & 458752) | ((dirty2 << 9) & 3670016) | ((dirty2 << 9) & 29360128), (dirty & 57344) | ((dirty >> 15) & 896) | (dirty & 7168) | (dirty2 & 458752));
        }
        ScopeUpdateScope scope = composer.endRestartGroup();
        // A non-null scope gets a v.f_2 holding every argument, with the resolved layoutCallback
        // in place of onLayout, as its restart block.
        if (scope != null) {
            scope.updateScope(new v.f_2(text, onTextChange, modifier, enabled, readOnly, textStyle, keyboardOptions, keyboardActions, singleLine, maxLines, minLines, transformation, layoutCallback, interactionSource, brush, decoration, changed, changed1));
        }
    }
}
