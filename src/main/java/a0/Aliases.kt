package a0

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** The scope a drawBehind block draws in. */
typealias d_2 = DrawScope

/** The scope's size. */
fun DrawScope.c(): Size = size

/** [dp] in pixels. */
fun DrawScope.T(dp: Float): Float = dp.dp.toPx()

/** drawCircle(color, radius, center, style) with a packed colour. */
fun DrawScope.Companion.H(scope: DrawScope, color: Long, radius: Float, center: Offset, style: DrawStyle, defaults: Int) =
    scope.drawCircle(Color(color.toULong()), radius, center, style = style)

/** A stroke of the given width (the other arguments are its defaults). */
fun h_2(width: Float, miter: Float, cap: Int, join: Int, defaults: Int): Stroke = Stroke(width)
