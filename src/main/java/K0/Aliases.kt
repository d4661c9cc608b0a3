package K0

import androidx.compose.ui.text.style.TextAlign

/** The TextAlign with the given value: 1 Left, 2 Right, 3 Center, 4 Justify, 5 Start, 6 End. */
fun i_2(value: Int): TextAlign =
    listOf(TextAlign.Left, TextAlign.Right, TextAlign.Center, TextAlign.Justify, TextAlign.Start, TextAlign.End)[value - 1]
