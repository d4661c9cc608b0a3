package app.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.ui.graphics.vector.ImageVector

/** The personal-account icon. */
fun accountIcon(): ImageVector = Icons.Filled.AccountCircle
