/*
 * A single-method callback; Placement declares no members, so implementers get only its identity.
 */
package node;

import layout.Placement;

/** A node told when it has been placed. */
public interface OnPlacedNode {
    void onPlaced(Placement coordinates);
}
