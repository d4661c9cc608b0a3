/*
 * d and e undo the packing by reading each 32-bit half as float bits. For example, packing x 1.0
 * and y 2.0 gives back 1.0 from d and 2.0 from e, because toInt keeps only the low half.
 */
package X

/**
 * An offset whose x and y floats are packed into the long [a], as Compose packs them: x in the
 * high 32 bits, y in the low 32 bits. d and e read x and y from such a long.
 */
class c_2(@JvmField val a: Long) {
    companion object {
        @JvmStatic
        fun d(packed: Long): Float = Float.fromBits((packed shr 32).toInt())

        @JvmStatic
        fun e(packed: Long): Float = Float.fromBits(packed.toInt())
    }
}
