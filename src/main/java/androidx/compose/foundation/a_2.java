/*
 * Wraps Modifier.clickable for Java. The bridge passes all six settings on unchanged, so a null
 * interactionSource or indication and a false enabled behave as clickable defines them.
 */
package androidx.compose.foundation;

import androidx.compose.foundation.interaction.MutableInteractionSource;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.semantics.Role;
import app.compose.ComposeBridges;
import kotlin.jvm.functions.Function0;

/** Modifier.clickable(interactionSource, indication, enabled, label, role, onClick). */
public final class a_2 {
    private a_2() {
    }

    public static Modifier b(Modifier modifier, MutableInteractionSource interactionSource, Indication indication, boolean enabled, String onClickLabel, Role role, Function0 onClick) {
        return ComposeBridges.clickable(modifier, interactionSource, indication, enabled, onClickLabel, role, onClick);
    }
}
