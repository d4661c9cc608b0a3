package x

/** Receives [F0.i_2] items through a. */
fun interface C_2 {
    fun a(item: F0.i_2)
}
