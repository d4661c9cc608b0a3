/*
 * Runs tunnel recovery separately for each Context, keeping a State per Context in a WeakHashMap,
 * with every public method synchronized on the class. onProbe counts failed health checks and,
 * after three in a row with the backoff elapsed, sends a recovery intent to the VPN service. That
 * intent carries the State's epoch, a fresh sequence number and the config identity. accept checks
 * an incoming intent against those values, beforeStart then consumes the accepted request, and
 * takeRecoveryFailure reads and clears its outcome once. Monitor generations and State epochs come
 * from one shared counter, so any earlier value never matches again.
 */
package su.bravavo.android.runtime;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.WeakHashMap;

public final class RecoveryController {
    public static final String ACTION = "su.bravavo.android.action.RECOVER";

    /**
     * Backoff after each recovery request, picked by the attempt count and capped at the last
     * entry.
     */
    private static final long[] DELAYS = {
        30_000L, 60_000L, 120_000L, 300_000L
    };
    private static final WeakHashMap<Context, State> STATES = new WeakHashMap<>();
    private static long nextEpoch;

    private RecoveryController() {}

    public static synchronized boolean accept(
        Context context,
        Intent intent,
        String configId,
        boolean activeRecovery
    ) {
        // An inactive recovery, a missing intent or config, or a wrong action is rejected without
        // touching state.
        if (!activeRecovery || intent == null || configId == null || !ACTION.equals(intent.getAction())) {
            return false;
        }
        State state = state(context);
        // Missing extras read as -1, and epochs and pending sequences are positive, so a bare
        // intent fails. An intent sent before reset carries an older epoch and fails too.
        boolean valid = state.epoch == intent.getLongExtra("recovery_epoch", -1L)
            && state.pendingSequence > 0L
            && state.pendingSequence == intent.getLongExtra("recovery_sequence", -1L)
            && ProfileMetadata.identity(configId).equals(intent.getStringExtra("recovery_config_id"))
            && hasPhysicalNetwork(context);
        if (valid) {
            // Clearing the pending sequence lets each request be accepted only once.
            state.pendingSequence = 0L;
            state.accepted = true;
            state.acceptedCancelled = false;
            state.acceptedConfigId = ProfileMetadata.identity(configId);
        }
        return valid;
    }

    public static synchronized boolean beforeStart(Context context, String configId) {
        State state = state(context);
        // Cleared first so an earlier approval never leaks into a normal start.
        state.recoveryStart = false;
        if (!state.accepted) {
            return true;
        }
        state.accepted = false;
        // A successful probe after acceptance, another config or a lost network turns the accepted
        // recovery into a refused start.
        state.recoveryStart = !state.acceptedCancelled
            && state.acceptedConfigId.equals(ProfileMetadata.identity(configId))
            && hasPhysicalNetwork(context);
        return state.recoveryStart;
    }

    public static synchronized long generation(Context context) {
        return state(context).monitorGeneration;
    }

    private static boolean hasPhysicalNetwork(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A network counts as present when NetworkSelector.choose returns non-null. Any
            // runtime exception reads as no network.
            return manager != null && NetworkSelector.choose(manager, null) != null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static synchronized void invalidateMonitor(Context context) {
        State state = state(context);
        // Drawn from the shared counter, so a generation handed out before this call makes
        // isCurrent return false.
        state.monitorGeneration = ++nextEpoch;
    }

    public static synchronized boolean isCurrent(Context context, long generation) {
        return state(context).monitorGeneration == generation;
    }

    public static synchronized void onProbe(Context context, boolean ok, String configId) {
        State state = state(context);
        long now = SystemClock.elapsedRealtime();
        if (ok) {
            state.failures = 0;
            state.pendingSequence = 0L;
            // A later successful probe cancels an accepted recovery before beforeStart runs.
            if (state.accepted) {
                state.acceptedCancelled = true;
            }
            if (state.stableSince == 0L) {
                state.stableSince = now;
            }
            // Backoff resets only after 120 s of unbroken success. For example, the first good
            // probe at 1000 ms sets stableSince, and one at 121000 ms clears attempts.
            if (now - state.stableSince >= 120_000L) {
                state.attempts = 0;
                state.nextRetry = 0L;
            }
            return;
        }
        state.stableSince = 0L;
        // Without a config or a physical network, failures are not counted and the streak
        // restarts.
        if (configId == null || configId.isEmpty() || !hasPhysicalNetwork(context)) {
            state.failures = 0;
            return;
        }
        // Failures keep growing while a retry waits, capped at 100, so the first failure after
        // nextRetry triggers at once.
        state.failures = Math.min(state.failures + 1, 100);
        if (state.failures < 3 || now < state.nextRetry) {
            return;
        }
        state.failures = 0;
        // With attempts 0 the wait is 30 s and attempts becomes 1. With attempts 4 the index is
        // min(4, 3) = 3, so 300 s, and attempts stays 4.
        state.nextRetry = now + DELAYS[Math.min(state.attempts, DELAYS.length - 1)];
        state.attempts = Math.min(state.attempts + 1, DELAYS.length);
        // Each request gets a new sequence, so only the latest intent can be accepted.
        state.pendingSequence = ++state.requestSequence;
        Intent intent = new Intent(ACTION)
            .setClassName(context, "su.bravavo.android.vpn.BravaVoService")
            .putExtra("recovery_epoch", state.epoch)
            .putExtra("recovery_sequence", state.pendingSequence)
            .putExtra("recovery_config_id", ProfileMetadata.identity(configId));
        // A failed send is only logged, because the backoff has already advanced.
        try {
            context.startService(intent);
            Log.i("RowrayRecovery", "Tunnel recovery requested after repeated health-check failures");
        } catch (RuntimeException ex) {
            Log.w("RowrayRecovery", "Recovery scheduling failed: " + ex.getClass().getSimpleName());
        }
    }

    public static synchronized void reset(Context context) {
        CountrySelection.cancel();
        // The fresh State gets a new epoch and generation, which voids outstanding intents and
        // monitors.
        STATES.put(context, new State());
    }

    /**
     * Not synchronized itself, so it must be called from the synchronized methods.
     */
    private static State state(Context context) {
        State state = STATES.get(context);
        if (state == null) {
            state = new State();
            STATES.put(context, state);
        }
        return state;
    }

    public static synchronized boolean takeRecoveryFailure(Context context) {
        State state = state(context);
        // Read-and-clear, so each approved recovery start is reported once.
        boolean value = state.recoveryStart;
        state.recoveryStart = false;
        return value;
    }

    private static final class State {
        /**
         * Initialized under the class lock, since State is only built from synchronized methods.
         */
        long epoch = ++nextEpoch;
        long monitorGeneration = ++nextEpoch;
        long pendingSequence;
        long requestSequence;
        boolean accepted;
        boolean acceptedCancelled;
        String acceptedConfigId;
        boolean recoveryStart;
        int failures;
        int attempts;
        long nextRetry;
        long stableSince;
    }
}
