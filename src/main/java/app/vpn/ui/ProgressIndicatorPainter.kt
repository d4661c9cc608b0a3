package app.vpn.ui

import app.pelrerix.WebViewDefaults
import app.pelrerix.PowerBackdropView
import androidx.compose.ui.geometry.Offset
import a0.H
import a0.T
import a0.c
import Y.b
import androidx.compose.runtime.State

/**
 * Two modes, picked by constructor. Mode 1 pushes text and a flag into a PowerBackdropView. Mode 0
 * draws into a draw scope using a State<Float> value.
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

    constructor(enabled: Boolean, value: State<Float>) {
        mode = 0
        this.enabled = enabled
        this.value = value
    }

    override fun invoke(target: Any?): Any? {
        return if (this.mode != 0) {
            val view = target as PowerBackdropView
            val next = value as String
            val same = view.state == next
            val enabled = enabled
            // Only refresh the view when its state or flag changed
            if (!same || view.enabled != enabled) {
                view.state = next
                view.enabled = enabled
                view.refresh()
            }
            Unit
        } else {
            val dScope = target as a0.d_2
            val accent = WebViewDefaults.accentColor
            if (enabled) {
            }
            val ringColor = Y.s_2.b(if (enabled) 1f - ((value as State<Float>).value as Number).toFloat() else 0.0f, accent)
            // Scale is 0.42 of one draw-size measure. For example, 200 gives 84, and this is then
            // multiplied by the value read from the State<Float>.
            val width = dScope.c().minDimension * 0.42f
            a0.d_2.H(
                dScope,
                ringColor,
                ((value as State<Float>).value as Number).toFloat() * width,
                Offset(
                    dScope.c().width / 2.0f,
                    dScope.c().height / 2.0f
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
