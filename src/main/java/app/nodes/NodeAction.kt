package app.nodes

import androidx.compose.ui.semantics.AccessibilityAction

/** A semantics action: its label and the function that performs it. */
typealias NodeAction = AccessibilityAction<*>
