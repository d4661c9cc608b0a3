package app.text

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle

/**
 * An [AnnotatedString] of [text] with [spanStyles] (none when null); [defaults] marks the arguments
 * left at their defaults (6: both style lists).
 */
fun StyledText(text: String, spanStyles: List<AnnotatedString.Range<SpanStyle>>?, defaults: Int): AnnotatedString =
    AnnotatedString(text, spanStyles.orEmpty())
