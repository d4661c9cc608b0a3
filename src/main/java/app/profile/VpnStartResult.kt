/*
 * Pairs the config that was started with whether the caller should save it.
 */
package app.profile

data class VpnStartResult(
    val configJson: String,
    val shouldPersistConfig: Boolean,
)
