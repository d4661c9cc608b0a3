/*
 * Serializable status reply for the Android client; every field but active has a default, so
 * replies that omit them still decode.
 */
package su.bravavo.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class AndroidStatusResponse(
    val active: Boolean,
    val reason: String = "unknown",
    val message: String = "",
    val pollAfterSeconds: Int = 30,
    val user: AndroidStatusUser = AndroidStatusUser(),
    val device: AndroidStatusDevice = AndroidStatusDevice(),
)
