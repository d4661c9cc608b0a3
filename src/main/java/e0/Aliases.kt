package e0

import androidx.compose.ui.graphics.vector.ImageVector

/** A vector icon. */
typealias f_2 = ImageVector
