package app.platform

import androidx.compose.ui.semantics.SemanticsNode

/** A semantics [node] as the host lists it by id. */
class NodeEntry(val node: SemanticsNode?)
