package app.vpn.theme

import androidx.compose.ui.graphics.Color
import app.pelrerix.WebViewDefaults

/** The theme colours as Compose colours. */
object AppColors {
    val Accent = Color(WebViewDefaults.accentColor.toULong())
    val Border = Color(WebViewDefaults.borderColor.toULong())
    val TextPrimary = Color(WebViewDefaults.primaryTextColor.toULong())
}
