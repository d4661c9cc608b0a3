package L0

import androidx.compose.ui.unit.Dp

/** A size in dp; e is its value. */
typealias e_2 = Dp

val Dp.e: Float get() = value
