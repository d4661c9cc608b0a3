/*
 * Plain mutable fields with no checks; LayoutNodeKt guards coordinator and view, and ancestor
 * lookups walk parent.
 */
package node;

import android.view.View;

/**
 * A node of the layout tree (a modifier node counts as one): whether it is attached, its parent,
 * the coordinates it is placed in and the Android view that hosts the tree.
 */
public class LayoutNode {
    public boolean isAttached;
    public LayoutNode parent;
    public LayoutCoordinates coordinator;
    public View view;
}
