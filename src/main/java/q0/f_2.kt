/*
 * Plain tree walks over LayoutNode.parent links, with no caching.
 */
package q0

import node.LayoutCoordinates
import node.LayoutNode
import node.LayoutNodeKt
import node.ModifierLocalConsumerNode

/** Node-tree lookups: i finds the nearest ancestor with the given key, r the coordinates of a node. */
object f_2 {
    @JvmStatic
    fun i(node: LayoutNode, key: Any?): Any? {
        // Starts at the parent, so node itself never matches even if it carries key.
        var parent = node.parent
        while (parent != null) {
            // === compares identity, so a key that is equal but distinct is not found, and a null
            // key matches consumers whose getKey is null.
            if (parent is ModifierLocalConsumerNode && parent.key === key) return parent
            parent = parent.parent
        }
        // Null when no ancestor matches, including for a node with no parent.
        return null
    }

    @JvmStatic
    fun r(node: LayoutNode): LayoutCoordinates = LayoutNodeKt.requireCoordinator(node)
}
