/*
 * Captures a node, its coordinates and an optional rect provider. invoke passes all three to
 * computeTargetRect unchanged, nulls included, and may itself return null.
 */
package request

import app.scroll.BringIntoViewModifierNode
import geometry.Bounds
import node.LayoutCoordinates

/**
 * The rect a bring-into-view request targets, worked out anew on each call by
 * [BringIntoViewModifierNode.computeTargetRect].
 */
class RectRequest(
    private val node: BringIntoViewModifierNode,
    private val coordinates: LayoutCoordinates?,
    private val rectProvider: (() -> Any?)?,
) : () -> Bounds? {
    override fun invoke(): Bounds? = BringIntoViewModifierNode.computeTargetRect(node, coordinates, rectProvider)
}
