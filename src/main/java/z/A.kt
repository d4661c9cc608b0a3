package z

import androidx.compose.ui.semantics.SemanticsPropertyKey

/** Semantics keys of text selection: [c] holds the [z_2] of a selection handle. */
object A {
    @JvmField val c = SemanticsPropertyKey<z_2>("SelectionHandleInfo")
}
