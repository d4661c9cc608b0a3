package Y

/** A 4x4 transform matrix, its 16 values in [a]. */
class B_2(@JvmField val a: FloatArray)
