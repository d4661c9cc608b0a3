package z0

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.MultiParagraph
import androidx.compose.ui.text.TextLayoutResult

/**
 * A text layout [result] under the short names its callers use: [b] answers line and offset
 * queries, f and g give a line's left and right edge.
 */
class E_2(val result: TextLayoutResult) {
    @JvmField val b = Paragraphs(result.multiParagraph)

    fun f(line: Int): Float = result.getLineLeft(line)

    fun g(line: Int): Float = result.getLineRight(line)

    /** c gives the line at a vertical position, e the character offset at a packed position. */
    class Paragraphs(private val paragraph: MultiParagraph) {
        fun c(y: Float): Int = paragraph.getLineForVerticalPosition(y)

        fun e(position: Long): Int = paragraph.getOffsetForPosition(Offset(X.c_2.d(position), X.c_2.e(position)))
    }
}
