package R

import androidx.compose.ui.Modifier

/** Modifier.then under its short name. */
fun Modifier.i(other: Modifier): Modifier = then(other)
