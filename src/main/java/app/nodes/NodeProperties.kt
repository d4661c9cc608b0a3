package app.nodes

import androidx.compose.ui.semantics.SemanticsProperties

/** Semantics property keys. */
object NodeProperties {
    /** The text of a node. */
    val text = SemanticsProperties.Text
}
