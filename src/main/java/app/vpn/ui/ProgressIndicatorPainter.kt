package app.vpn.ui

import app.pelrerix.WebViewDefaults
import app.pelrerix.PowerBackdropView
import m.E_2
import androidx.compose.ui.geometry.Offset
import a0.H
import a0.T
import a0.c
import m.g
import Y.b

/**
 * Two modes, picked by constructor. Mode 1 pushes text and a flag into a PowerBackdropView. Mode 0
 * draws into a draw scope using an E_2 value.
 */
class ProgressIndicatorPainter : (Any?) -> Any? {
    @JvmField
    val mode: Int

    @JvmField
    val value: Any?

    @JvmField
    val enabled: Boolean

    constructor(value: String, enabled: Boolean) {
        mode = 1
        this.value = value
        this.enabled = enabled
    }

    constructor(enabled: Boolean, value: E_2) {
        mode = 0
        this.enabled = enabled
        this.value = value
    }

    override fun invoke(target: Any?): Any? {
        return if (this.mode != 0) {
            val nIndicator = target as PowerBackdropView
            val next = value as String
            val same = nIndicator.content == next
            val enabled = enabled
            // Only refresh the view when its content or flag changed
            if (!same || nIndicator.enabled != enabled) {
                nIndicator.content = next
                nIndicator.enabled = enabled
                nIndicator.refresh()
            }
            Unit
        } else {
            val dScope = target as a0.d_2
            val accent = WebViewDefaults.accentColor
            if (enabled) {
            }
            val f0 = Y.s_2.b(if (enabled) 1f - ((value as E_2).g.value as Number).toFloat() else 0.0f, accent)
            // Scale is 0.42 of one draw-size measure. For example, 200 gives 84, and this is then
            // multiplied by the value read from the E_2.
            val width = X.f_2.c(dScope.c()) * 0.42f
            a0.d_2.H(
                dScope,
                f0,
                ((value as E_2).g.value as Number).toFloat() * width,
                Offset(
                    X.f_2.d(dScope.c()) / 2.0f,
                    X.f_2.b(dScope.c()) / 2.0f
                ),
                a0.h_2(
                    dScope.T(2f),
                    0.0f,
                    0,
                    0,
                    30
                ),
                104
            )
            Unit
        }
    }
}
