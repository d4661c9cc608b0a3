/*
 * Keeps requester nodes in a list with 16 initial slots. processRequests asks each one, in list
 * order, to bring the given rect into view, or the whole node when the rect is null.
 */
package app.scroll

import H.d_2

class BringIntoViewRequestManager {
    val requests = d_2(arrayOfNulls<BringIntoViewRequesterNode>(16))

    suspend fun processRequests(rect: X.d_2?) {
        var i = 0
        val requests = this.requests
        val size = requests.g
        if (size <= 0) return
        val content = requests.e
        do {
            val node = content[i] as BringIntoViewRequesterNode
            node.bringIntoView(rect)
            i++
        } while (i < size)
    }
}
