/*
 * Subclasses override s0, v0 and w0 rather than the base hooks. Only shouldAutoInvalidate is
 * routed here, and it stays true unless s0 is overridden.
 */
package R

import modifier.ModifierNodeBase

/**
 * A modifier node under the short names of its hooks: s0 tells whether a change of the modifier
 * redraws it (shouldAutoInvalidate), v0 runs when it is attached, w0 when it is detached.
 */
abstract class n_2 : ModifierNodeBase() {
    open fun s0(): Boolean = true

    override fun shouldAutoInvalidate(): Boolean = s0()

    open fun v0() {}

    open fun w0() {}
}
