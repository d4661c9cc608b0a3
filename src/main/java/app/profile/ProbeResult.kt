/*
 * Holds one connectivity probe outcome: online flag, phase label, latency in milliseconds.
 */
package app.profile

data class ProbeResult(
    val online: Boolean,
    val phase: String,
    val latencyMs: Long,
)
