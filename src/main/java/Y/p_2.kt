package Y

/** The scope a [C.z_2] block runs in. */
interface p_2
