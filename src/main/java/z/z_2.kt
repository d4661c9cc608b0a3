package z

import ui.text.G_2

/** A selection handle as semantics see it: which [handle], its packed [position], its [anchor] and whether it is [visible]. */
data class z_2(val handle: G_2, val position: Long, val anchor: Int, val visible: Boolean)
