/*
 * Static guards for nullable LayoutNode fields. Each one returns the field or throws
 * IllegalStateException, so a caller either gets a non-null value or fails at the lookup itself.
 */
package node;

import android.view.View;

/** Lookups that need an attached node. */
public final class LayoutNodeKt {
    private LayoutNodeKt() {
    }

    /** The coordinates node is placed in; fails while it has none. */
    public static LayoutCoordinates requireCoordinator(LayoutNode node) {
        if (node.coordinator == null) {
            throw new IllegalStateException("LayoutCoordinates requested on a node that is not placed");
        }
        return node.coordinator;
    }

    /** The view that hosts node; fails while it is not attached to one. */
    public static View requireView(LayoutNode node) {
        if (node.view == null) {
            throw new IllegalStateException("View requested on a node that is not attached");
        }
        return node.view;
    }
}
