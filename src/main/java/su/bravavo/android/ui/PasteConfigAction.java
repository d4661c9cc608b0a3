/*
 * Pastes clipboard text into a field: the first clip item is turned into text, trimmed, and handed
 * to onValueChange if anything is left.
 */
package su.bravavo.android.ui;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import kotlin.Unit;

public final class PasteConfigAction implements Function0 {
    private final Context context;
    private final Function1 onValueChange;

    public PasteConfigAction(
        Context context,
        Function1 function1
    ) {
        this.context = context;
        this.onValueChange = function1;
    }

    @Override // functions.Action
    public final Object invoke() {
        // Any exception, including one thrown by onValueChange, is swallowed, and Unit is returned
        // either way.
        try {
            Context context = this.context;
            Object systemService = context.getSystemService("clipboard");
            // The instanceof check also covers a null service.
            if (systemService instanceof ClipboardManager) {
                ClipData primaryClip = ((ClipboardManager) systemService).getPrimaryClip();
                if (primaryClip != null && primaryClip.getItemCount() > 0) {
                    // coerceToText turns a non-text item, such as a URI, into text where it can.
                    CharSequence coerceToText = primaryClip.getItemAt(0).coerceToText(context);
                    if (coerceToText != null) {
                        String trim = coerceToText.toString().trim();
                        // A blank clip is ignored, so onValueChange is never called with an empty
                        // string.
                        if (!trim.isEmpty()) {
                            onValueChange.invoke(trim);
                        }
                    }
                }
            }
        } catch (Throwable unused) {
        }
        return Unit.INSTANCE;
    }
}
