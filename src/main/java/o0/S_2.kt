/*
 * Wraps the topmost layout coordinates reached from node's coordinates in a new p_2.
 */
package o0

import androidx.compose.ui.layout.findRootCoordinates

/** Coordinate helpers: f gives the root coordinates of a node's layout. */
object S_2 {
    @JvmStatic
    fun f(node: p_2): p_2 = p_2(node.coordinates.findRootCoordinates())
}
