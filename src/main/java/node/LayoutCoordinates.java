package node;

import geometry.Bounds;

/**
 * The coordinate space of a laid-out node. Positions are offsets packed into a long, sizes an
 * IntSize packed into a long (width in the high 32 bits, height in the low 32 bits).
 */
public interface LayoutCoordinates {
    /** The node these coordinates belong to. */
    LayoutNode getLayoutNode();

    /** The size of the node. */
    long getSize();

    /** The bounding box of other in these coordinates, clipped to the parents when clip is set. */
    Bounds localBoundingBoxOf(LayoutCoordinates other, boolean clip);

    /** A position in these coordinates, converted to the root's. */
    long localToRoot(long position);
}
