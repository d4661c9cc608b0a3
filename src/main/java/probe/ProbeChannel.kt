/*
 * Each receive calls the same ProbeSession again, so results arrive one per call with no buffering
 * between calls.
 */
package probe

import app.profile.ProbeResult
import network.NetworkInfoProvider

/**
 * The health loop's source of probe results. Each receive runs one probe session and suspends
 * until it ends.
 */
class ProbeChannel(provider: NetworkInfoProvider) {
    private val session = ProbeSession(provider)

    suspend fun receive(): ProbeResult = session.runProbes()
}
