/*
 * Gives Java code plain JVM names for Compose calls it cannot write directly. Text and Icon are
 * composables with Kotlin default arguments, so Java passes a defaults mask, and defaults such as
 * LocalTextStyle and LocalContentColor are read inside the composition. The other bridges are
 * plain functions. Size and padding take dp as floats. colorScheme takes ten packed colour longs
 * and rebuilds each Color with toULong, keeping the same bits. textStyle and typography fill only
 * the fields they list and leave the rest at the library defaults.
 */
@file:JvmName("ComposeBridges")

package app.compose

import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

// Compose calls whose JVM names Java cannot write (value-class parameters mangle them), under
// plain JVM names with the same parameters, so the Java call sites keep their argument lists.

/** material3 Text; JVM: text(String, Modifier, long ... TextStyle, Composer, int, int, int). */
@Composable
@JvmName("text")
fun textBridge(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = LocalTextStyle.current,
) = Text(
    text, modifier, color, fontSize, fontStyle, fontWeight, fontFamily, letterSpacing, textDecoration,
    textAlign, lineHeight, overflow, softWrap, maxLines, minLines, onTextLayout, style
)

/** material3 Icon; JVM: icon(ImageVector, String, Modifier, long, Composer, int, int). */
@Composable
@JvmName("icon")
fun iconBridge(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) = Icon(imageVector, contentDescription, modifier, tint)

/**
 * The height is given in dp as a plain float; for example, 48f sets a fixed 48.dp height.
 */
@JvmName("height")
fun heightBridge(modifier: Modifier, height: Float): Modifier = modifier.height(height.dp)

/**
 * The width is given in dp as a plain float; for example, 120f sets a fixed 120.dp width.
 */
@JvmName("width")
fun widthBridge(modifier: Modifier, width: Float): Modifier = modifier.width(width.dp)

/**
 * The order is start, top, end, bottom. start and end follow the layout direction, so they swap
 * sides in right-to-left layouts.
 */
@JvmName("padding")
fun paddingBridge(modifier: Modifier, start: Float, top: Float, end: Float, bottom: Float): Modifier =
    modifier.padding(start.dp, top.dp, end.dp, bottom.dp)

/**
 * All six arguments reach clickable as given, so a null interactionSource or indication is left
 * for clickable itself to handle.
 */
@JvmName("clickable")
fun clickableBridge(
    modifier: Modifier,
    interactionSource: MutableInteractionSource?,
    indication: Indication?,
    enabled: Boolean,
    onClickLabel: String?,
    role: Role?,
    onClick: () -> Unit,
): Modifier = modifier.clickable(interactionSource, indication, enabled, onClickLabel, role, onClick)

/** lightColorScheme with the ten colours the theme sets, as packed values. */
@JvmName("colorScheme")
fun colorSchemeBridge(
    primary: Long,
    onPrimary: Long,
    secondary: Long,
    background: Long,
    onBackground: Long,
    surface: Long,
    onSurface: Long,
    surfaceVariant: Long,
    onSurfaceVariant: Long,
    outline: Long,
): ColorScheme = lightColorScheme(
    primary = Color(primary.toULong()),
    onPrimary = Color(onPrimary.toULong()),
    secondary = Color(secondary.toULong()),
    background = Color(background.toULong()),
    onBackground = Color(onBackground.toULong()),
    surface = Color(surface.toULong()),
    onSurface = Color(onSurface.toULong()),
    surfaceVariant = Color(surfaceVariant.toULong()),
    onSurfaceVariant = Color(onSurfaceVariant.toULong()),
    outline = Color(outline.toULong()),
)

/** TextStyle(fontSize, fontWeight, fontFamily, letterSpacing, lineHeight). */
@JvmName("textStyle")
fun textStyleBridge(fontSize: TextUnit, fontWeight: FontWeight, fontFamily: FontFamily, letterSpacing: TextUnit, lineHeight: TextUnit) =
    TextStyle(fontSize = fontSize, fontWeight = fontWeight, fontFamily = fontFamily, letterSpacing = letterSpacing, lineHeight = lineHeight)

/** The theme's Typography: the seven styles it sets, the rest default. */
@JvmName("typography")
fun typographyBridge(
    displaySmall: TextStyle,
    headlineMedium: TextStyle,
    titleLarge: TextStyle,
    titleMedium: TextStyle,
    bodyLarge: TextStyle,
    bodyMedium: TextStyle,
    labelLarge: TextStyle,
) = Typography(
    displaySmall = displaySmall,
    headlineMedium = headlineMedium,
    titleLarge = titleLarge,
    titleMedium = titleMedium,
    bodyLarge = bodyLarge,
    bodyMedium = bodyMedium,
    labelLarge = labelLarge,
)
