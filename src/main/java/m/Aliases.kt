package m

import androidx.compose.runtime.State

/** An animated float; g is the state that holds its value. */
typealias E_2 = State<Float>

val State<Float>.g: State<Float> get() = this
