/*
 * Device part of the status reply; missing fields decode as empty strings.
 */
package su.bravavo.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class AndroidStatusDevice(
    val status: String = "",
    val accessStatus: String = "",
)
