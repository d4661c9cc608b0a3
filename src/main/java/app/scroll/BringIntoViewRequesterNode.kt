package app.scroll

import R.n_2

class BringIntoViewRequesterNode : n_2() {
    var requester: BringIntoViewRequestManager? = null

    override fun s0(): Boolean = false

    override fun v0() {
        val requester = this.requester
        // n runs before b, and with no requester both calls are skipped.
        requester?.requests?.n(this)
        requester?.requests?.b(this)
        this.requester = requester
    }

    override fun w0() {
        requester?.requests?.n(this)
    }

    /**
     * Asks the nearest bring-into-view parent to show [rect], given in this node's coordinates, or
     * the whole node when [rect] is null.
     */
    suspend fun bringIntoView(rect: X.d_2?) {
        val parent = q0.f_2.i(this, BringIntoViewModifierNode.Key) as BringIntoViewParent? ?: DefaultBringIntoViewParent(this)
        val coordinates = q0.f_2.r(this)
        val size = coordinates.size
        parent.bringChildIntoView(coordinates) { rect ?: X.d_2(0f, 0f, (size shr 32).toFloat(), size.toInt().toFloat()) }
    }
}
