package q0

/** The coordinates of a laid-out node. */
typealias a0_2 = node.LayoutCoordinates
