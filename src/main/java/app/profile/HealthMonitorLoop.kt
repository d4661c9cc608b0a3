/*
 * Runs a monitoring loop for a service. Each pass waits for a probe result, records it on the
 * service and in HealthPolicy, and reports it to RecoveryController when the policy allows. It
 * then publishes either a connected status or the status the policy chooses. When the policy
 * allows, it also polls the access status API at most once every 30 seconds, and stops the tunnel
 * if the answer says access is inactive. The loop ends on cancellation, when the service no longer
 * wants to run, or when the generation captured at start is no longer current.
 */
package app.profile

import android.os.SystemClock
import app.bravavo.ConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import network.NetworkInfoProvider
import probe.FailureCounter
import probe.ProbeChannel
import su.bravavo.android.runtime.HealthPolicy
import su.bravavo.android.runtime.RecoveryController
import su.bravavo.android.sync.AndroidStatusApi
import su.bravavo.android.vpn.BravaVoService

internal suspend fun CoroutineScope.healthMonitorLoop(service: BravaVoService) {
    // Captured once, so that every later isCurrent check can tell whether this loop has been
    // superseded.
    val generation = RecoveryController.generation(service)
    val policy = HealthPolicy(SystemClock.elapsedRealtime())
    var fastFollowupDone = false
    val prober = ProbeChannel(NetworkInfoProvider.create())
    val failures = FailureCounter()
    val statusApi = AndroidStatusApi()
    delay(0)
    var nextAccessPollAt = 0L

    while (isActive && service.desiredRunning) {
        val result = prober.receive()
        // Checked again after receive suspends, since the service may have stopped or changed
        // generation in the meantime.
        if (!isActive || !service.desiredRunning || !RecoveryController.isCurrent(service, generation)) break

        // Expose the latest probe result on the service.
        service.lastPhase = result.phase
        service.lastLatency = result.latencyMs
        // A measured latency is stamped on the elapsedRealtime clock, which its readers compare
        // against; -1 (online without a metric) keeps the previous stamp.
        if (result.online && result.latencyMs >= 0) service.lastLatencyUpdatedMs = SystemClock.elapsedRealtime()

        val probeOnline = result.online
        policy.recordNow(probeOnline, result.phase)
        if (policy.countForRecovery()) {
            RecoveryController.onProbe(service, probeOnline, service.activeConfigJson)
        }
        // onProbe may have changed the current generation; in that case this loop stops before
        // publishing any status.
        if (!RecoveryController.isCurrent(service, generation)) {
            break
        }

        if (probeOnline) {
            // Clear consecutive failures once the probe turns green.
            failures.count = 0
            ConnectionStats.stateFlow.value = ConnectionState.Connected
            service.publishStatus("connected")
            service.updateForeground("connected")
        } else {
            failures.count++
            val status = policy.status()
            ConnectionStats.stateFlow.value = if (status == "checking") ConnectionState.Checking else ConnectionState.Reconnecting
            service.publishStatus(status)
            service.updateForeground(status)
        }

        if (policy.pollAccessNow()) {
            val profile = service.activeProfile
            if (profile != null && profile.hasCredentials() && SystemClock.elapsedRealtime() >= nextAccessPollAt) {
                val result = statusApi.fetch(profile)
                if (!RecoveryController.isCurrent(service, generation) || !service.desiredRunning) {
                    break
                }
                val status = result.getOrNull()
                // A failed fetch and a short hint both wait 30 seconds: pollAfterSeconds 10 waits
                // 30 s, while 120 waits 120 s.
                nextAccessPollAt = SystemClock.elapsedRealtime() + ((status?.pollAfterSeconds ?: 30).coerceAtLeast(30) * 1_000L)
                // Only an explicit inactive answer stops the tunnel; a failed fetch leaves it
                // running.
                if (status != null && !status.active) {
                    service.desiredRunning = false
                    service.resumeStore.stateFile.delete()
                    service.stopTunnel("access_revoked", true, true)
                    break
                }
            }
        }

        // The first healthy probe gets one quick follow-up; otherwise the policy sets the delay.
        var delayMs = policy.delayNow()
        // Failures reset on every online probe, so this fires exactly once, on the first online
        // pass, whatever came before it.
        if (!fastFollowupDone && failures.count == 0) {
            fastFollowupDone = true
            delayMs = 1_000L
        }
        delay(delayMs)
    }
}
