package app.nodes

import androidx.compose.ui.semantics.SemanticsActions

/** Semantics action keys. */
object NodeActions {
    /** Shows a translation in place of a node's text. */
    val replaceText = SemanticsActions.SetTextSubstitution
}
