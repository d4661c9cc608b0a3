package X

import androidx.compose.ui.geometry.Size

/** Size measures: c the smaller side, d the width, b the height. */
object f_2 {
    fun c(size: Size): Float = size.minDimension

    fun d(size: Size): Float = size.width

    fun b(size: Size): Float = size.height
}
