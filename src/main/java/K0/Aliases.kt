package K0

import androidx.compose.ui.text.style.TextAlign

/** The TextAlign with the given value (5 is Start). */
fun i_2(value: Int): TextAlign = TextAlign.values().first { it.value == value }
