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
}
