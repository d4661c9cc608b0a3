/*
 * Immutable snapshot of a device's access state, its balance in kopecks and the delay before the
 * next poll.
 */
package app.bravavo

data class DeviceAccess(
    val active: Boolean,
    val reason: String,
    val message: String,
    val pollAfterSeconds: Int,
    val balanceKopecks: Long,
    val deviceStatus: String,
    val accessStatus: String,
)
