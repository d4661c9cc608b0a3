/*
 * Lets Java hold Compose colours as raw longs and build new ones. Both directions reuse the same
 * 64 bits, with no conversion.
 */
package Y

import androidx.compose.ui.graphics.Color

/** A colour; a is its packed value, as Java holds colours. */
typealias s_2 = Color

val Color.a: Long get() = value.toLong()

/** The packed colour [color] with its alpha set to [alpha]. */
fun Color.Companion.b(alpha: Float, color: Long): Long = Color(color.toULong()).copy(alpha = alpha).value.toLong()
