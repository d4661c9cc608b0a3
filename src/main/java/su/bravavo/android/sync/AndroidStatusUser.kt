/*
 * Nested user part of the status reply; the balance defaults to zero when absent.
 */
package su.bravavo.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class AndroidStatusUser(
    val balanceKopecks: Long = 0,
)
