package E0

import androidx.compose.ui.text.font.FontWeight

/** A font weight; j is SemiBold. */
typealias m_2 = FontWeight

val FontWeight.Companion.j: FontWeight get() = SemiBold
