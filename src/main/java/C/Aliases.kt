package C

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle

/** The theme's typography; g is its titleLarge, k its bodyMedium. */
typealias O0_2 = Typography

val Typography.g: TextStyle get() = titleLarge

val Typography.k: TextStyle get() = bodyMedium
