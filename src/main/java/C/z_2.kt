/*
 * As a fun interface, a z_2 can be written as a Kotlin lambda.
 */
package C

/** A block run in a [Y.p_2] scope with an optional argument. */
fun interface z_2 {
    fun invoke(scope: Y.p_2, argument: Any?)
}
