package v

import androidx.compose.runtime.mutableFloatStateOf

/** Scroll position of a text field: [a] is the offset, [b] the largest offset it may reach. */
class p0_2 {
    @JvmField val a = FloatValue()
    @JvmField val b = FloatValue()

    /** A float held in snapshot state, so derived states follow it: f reads it, g writes it. */
    class FloatValue {
        private val state = mutableFloatStateOf(0f)

        fun f(): Float = state.floatValue

        fun g(value: Float) {
            state.floatValue = value
        }
    }
}
