/*
 * Modifier nodes inherit the layout-node fields; shouldAutoInvalidate defaults to true unless a
 * subclass overrides it.
 */
package modifier;

import node.LayoutNode;

/** Base of modifier nodes. shouldAutoInvalidate tells whether a change of the modifier redraws the node. */
public abstract class ModifierNodeBase extends LayoutNode {
    public boolean shouldAutoInvalidate() {
        return true;
    }
}
