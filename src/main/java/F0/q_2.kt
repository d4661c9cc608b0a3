/*
 * a calls closeConnection on the connection passed in, not on b; b is left as it is.
 */
package F0

import android.view.inputmethod.InputConnection

/** An input connection [b] that can be let go of; a closes the connection it is given. */
class q_2(@JvmField var b: InputConnection?) {
    fun a(connection: InputConnection) {
        connection.closeConnection()
    }
}
