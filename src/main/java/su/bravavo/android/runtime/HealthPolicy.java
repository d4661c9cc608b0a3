/*
 * Tracks the results of successive tunnel health checks and from them derives the next polling
 * delay, whether polling may start, and a status label. Each check result goes to record; delay,
 * pollAccess and status read the resulting state. Before the first success, failures in the "tun"
 * phase during the 8-second startup grace are not counted.
 */
package su.bravavo.android.runtime;

import android.os.SystemClock;

public final class HealthPolicy {
    private static final long STARTUP_GRACE_MS = 8_000L;
    private final long startedAt;
    private int failures;
    private boolean everHealthy;
    private boolean healthy;
    private String phase = "tun";
    private String status = "checking";
    private boolean countForRecovery;

    public HealthPolicy(long startedAtElapsedMs) {
        startedAt = startedAtElapsedMs;
    }

    private long elapsed(long elapsedMs) {
        return Math.max(0L, elapsedMs - startedAt);
    }

    /**
     * Before any success, in phase "tun" and within the first 8 s, the delay is 250 ms; after
     * that, 500 ms while fewer than 2 failures are counted, then 2000 ms; when healthy, 10 s.
     */
    public long delay(long elapsedMs) {
        if (!everHealthy && "tun".equals(phase) && elapsed(elapsedMs) < STARTUP_GRACE_MS)
            return 250L;
        if (!healthy) return failures < 2 ? 500L : 2_000L;
        return 10_000L;
    }

    public long delayNow() { return delay(SystemClock.elapsedRealtime()); }

    public boolean pollAccess(long elapsedMs) {
        return everHealthy || elapsed(elapsedMs) >= STARTUP_GRACE_MS;
    }

    public boolean pollAccessNow() {
        return pollAccess(SystemClock.elapsedRealtime());
    }

    public void record(boolean isHealthy, String nextPhase, long elapsedMs) {
        phase = nextPhase == null ? "unknown" : nextPhase;
        healthy = isHealthy;
        if (isHealthy) {
            everHealthy = true;
            failures = 0;
            countForRecovery = true;
            status = "connected";
        } else {
            // Failures in the startup grace are not counted; counted failures stop at 100.
            countForRecovery = everHealthy || !"tun".equals(phase) ||
                elapsed(elapsedMs) >= STARTUP_GRACE_MS;
            if (countForRecovery) failures = Math.min(100, failures + 1);
            boolean inStartup = !everHealthy && elapsed(elapsedMs) < STARTUP_GRACE_MS;
            // "reconnecting" appears only after two counted failures outside startup.
            status = inStartup || failures < 2 ? "checking" : "reconnecting";
        }
    }

    public void recordNow(boolean isHealthy, String nextPhase) {
        record(isHealthy, nextPhase, SystemClock.elapsedRealtime());
    }

    public String status() { return status; }
    public boolean countForRecovery() { return countForRecovery; }
}
