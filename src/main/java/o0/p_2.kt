/*
 * Adapts Compose LayoutCoordinates to short-named calls. It converts between packed long offsets
 * and Compose Offset values and copies bounding boxes into geometry.Bounds, so callers never
 * handle Compose geometry types.
 */
package o0

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.layout.LayoutCoordinates
import geometry.Bounds

/**
 * Layout [coordinates] under the short names their callers use. Positions are offsets packed into
 * longs (see [X.c_2]).
 */
class p_2(val coordinates: LayoutCoordinates) {
    /** Whether the coordinates are attached to the layout. */
    fun q(): Boolean = coordinates.isAttached

    /** [position], given in [source]'s space, in these coordinates. */
    fun x(source: p_2, position: Long): Long {
        // The packed position is split into an Offset, mapped out of source's space, and the
        // result is then packed back the same way.
        val local = coordinates.localPositionOf(source.coordinates, Offset(X.c_2.d(position), X.c_2.e(position)))
        // x's raw bits go to the high word and y's to the low word; the mask keeps y's sign bits
        // from overwriting x.
        return (local.x.toRawBits().toLong() shl 32) or (local.y.toRawBits().toLong() and 0xffffffffL)
    }

    /** The bounding box of [source] in these coordinates, clipped to the parents when [clip]. */
    fun S(source: p_2, clip: Boolean): Bounds =
        coordinates.localBoundingBoxOf(source.coordinates, clip).let { Bounds(it.left, it.top, it.right, it.bottom) }

    /** Turns [matrix] (4x4 values) into the transform from [source]'s space into these coordinates. */
    fun f(source: p_2, matrix: FloatArray) {
        // Compose's Matrix is an inline wrapper around its array, so the transform is written into
        // matrix itself, which needs 16 entries.
        coordinates.transformFrom(source.coordinates, Matrix(matrix))
    }
}
