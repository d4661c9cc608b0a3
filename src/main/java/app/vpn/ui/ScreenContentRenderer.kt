/*
 * Renders the text for one state of an animated switch, with the kind of text picked by mode. Mode
 * 0 shows one of two fixed button labels for a checking flag. Mode 1 shows a string in the title
 * style and primary text color, and any other mode shows it in the body style and secondary color.
 * The companion holds one shared instance per mode, so callers reuse them rather than building new
 * lambdas.
 */
@file:OptIn(InternalComposeApi::class)

package app.vpn.ui

import C.I0_2
import C.P0_2
import app.pelrerix.WebViewDefaults
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import F.*
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Typography

class ScreenContentRenderer(@JvmField val mode: Int) : (Any?, Any?, Any?, Any?) -> Any? {
    override fun invoke(scope: Any?, state: Any?, composer: Any?, changed: Any?): Any? {
        // Any mode other than 0 or 1 takes the last branch, so 2 and larger values all draw the
        // same fallback text.
        when (mode) {
            0 -> {
                scope as AnimatedContentScope
                val checking = state as Boolean
                val composerA = composer as Composer
                (changed as Number).toInt()
                // Label of the add button, switched while the check is running
                I0_2.b(
                    if (checking) "Проверяем…" else "Добавить",
                    null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                    composerA, 0, 0, 131070
                )
            }
            1 -> {
                scope as AnimatedContentScope
                val labels = state as String
                val composerA = composer as Composer
                val changedA = (changed as Number).toInt()
                val style = (composerA.consume(P0_2.a) as Typography).titleLarge
                // The caller's changed flags are shifted right by three and masked with 0xe before
                // being passed on, while mode 0 passes 0.
                I0_2.b(
                    labels, null, WebViewDefaults.primaryTextColor, 0L, null, null, null, 0L, null, null, 0L, 2,
                    false, 1, 0, null, style, composerA, (changedA shr 3) and 0xe, 0, 55290
                )
            }
            else -> {
                scope as AnimatedContentScope
                val labels = state as String
                val composerA = composer as Composer
                val changedA = (changed as Number).toInt()
                val style = (composerA.consume(P0_2.a) as Typography).bodyMedium
                I0_2.b(
                    labels, null, WebViewDefaults.secondaryTextColor, 0L, null, null, null, 0L, null, null, 0L, 0,
                    false, 0, 0, null, style, composerA, (changedA shr 3) and 0xe, 0, 65530
                )
            }
        }
        return Unit
    }

    companion object {
        @JvmField
        val buttonLabel = ScreenContentRenderer(0)

        @JvmField
        val valueText = ScreenContentRenderer(1)

        @JvmField
        val fallbackText = ScreenContentRenderer(2)
    }
}
