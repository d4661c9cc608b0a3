package X

/** A rectangle, the one class the scroll code also names [geometry.Bounds]. */
typealias d_2 = geometry.Bounds
