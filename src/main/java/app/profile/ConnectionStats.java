/*
 * Publishes process-wide connection state and traffic statistics through two MutableStateFlows,
 * each with a read-only StateFlow view. One shared TrafficState estimator keeps the previous byte
 * counters, sample time and rates between calls. startConnecting and disconnect clear that
 * estimator and publish a reset snapshot, so the next recordSample only takes a baseline; later
 * samples turn counter growth over elapsedRealtime deltas into smoothed per-second rates.
 * reportError changes only the state flow.
 */
package app.profile;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import android.os.SystemClock;

import app.bravavo.ConnectionState;
import app.bravavo.TrafficSnapshot;
import app.bravavo.TrafficState;

public abstract class ConnectionStats {
    /**
     * Negative last counters and a zero sample time mean no baseline yet, and recordSample then
     * only records one.
     */
    public static final TrafficState estimator;
    public static final MutableStateFlow<ConnectionState> stateFlow;
    public static final StateFlow<ConnectionState> stateView;
    public static final MutableStateFlow<TrafficSnapshot> statsFlow;
    public static final StateFlow<TrafficSnapshot> statsView;

    static {
        MutableStateFlow<ConnectionState> initialState = StateFlowKt.MutableStateFlow(ConnectionState.Disconnected);
        stateFlow = initialState;
        MutableStateFlow<TrafficSnapshot> initialStats = StateFlowKt.MutableStateFlow(new TrafficSnapshot(0L, 0L, 0L, 31));
        statsFlow = initialStats;
        estimator = new TrafficState();
        // The asStateFlow views expose no setValue, so only this class changes the published
        // values.
        stateView = FlowKt.asStateFlow(initialState);
        statsView = FlowKt.asStateFlow(initialStats);
    }

    /**
     * Clears the estimator to its no-baseline values, then publishes the reset snapshot and
     * Disconnected, so the next sample cannot compute a rate across the disconnect.
     */
    public static void disconnect() {
        TrafficState trafficState = estimator;
        trafficState.lastRxBytes = -1L;
        trafficState.lastTxBytes = -1L;
        trafficState.lastSampleTimeMs = 0L;
        trafficState.rxRateBytesPerSecond = 0.0d;
        trafficState.txRateBytesPerSecond = 0.0d;
        TrafficSnapshot trafficSnapshot = new TrafficSnapshot(0L, 0L, 0L, 31);
        MutableStateFlow<TrafficSnapshot> mutableStateFlow = statsFlow;
        mutableStateFlow.getClass();
        mutableStateFlow.setValue(trafficSnapshot);
        ConnectionState connectionState = ConnectionState.Disconnected;
        MutableStateFlow<ConnectionState> mutableStateFlow2 = stateFlow;
        mutableStateFlow2.getClass();
        mutableStateFlow2.setValue(connectionState);
    }

    /**
     * Hints are unboxed only in the rate branch, where a null hint throws NullPointerException; a
     * negative hint means the rate is computed from counter growth instead.
     */
    public static void recordSample(long rxBytes, long txBytes, Long rxRateHint, Long txRateHint) {
        double txRate;
        double rxRate;
        TrafficSnapshot trafficSnapshot;
        long now = SystemClock.elapsedRealtime();
        TrafficState trafficState = estimator;
        trafficState.getClass();
        long rx = Math.max(0L, rxBytes);
        long tx = Math.max(0L, txBytes);
        // Either counter dropping below its stored value after a baseline exists counts as a
        // reset, e.g. rx going from 5000 to 200, and sends the call to the re-baseline branch.
        boolean countersReset = trafficState.lastRxBytes >= 0L && (rx < trafficState.lastRxBytes || tx < trafficState.lastTxBytes);
        // A rate needs a stored sample time, non-negative baselines, no reset and a clock that
        // moved forward; two samples in the same millisecond re-baseline instead.
        if (trafficState.lastSampleTimeMs > 0L && trafficState.lastRxBytes >= 0L && trafficState.lastTxBytes >= 0L && !countersReset && now > trafficState.lastSampleTimeMs) {
            // Example: 1500 ms since the last sample gives 1.5 seconds, and rx growth of 300000
            // bytes then gives 200000 bytes per second.
            double seconds = (now - trafficState.lastSampleTimeMs) / 1000.0d;
            Long rxHint = rxRateHint.longValue() >= 0L ? rxRateHint : null;
            if (rxHint != null) {
                rxRate = rxHint.longValue();
            } else {
                rxRate = Math.max(0L, rx - trafficState.lastRxBytes) / seconds;
            }
            Long txHint = txRateHint.longValue() >= 0L ? txRateHint : null;
            if (txHint != null) {
                txRate = txHint.longValue();
            } else {
                txRate = Math.max(0L, tx - trafficState.lastTxBytes) / seconds;
            }
            // Exponential smoothing; the first sample is taken as is
            double previousRx = trafficState.rxRateBytesPerSecond;
            double alpha = trafficState.smoothingFactor;
            // Example with alpha 0.5: a previous 100000 and a new 200000 give 150000; alpha comes
            // from the estimator's smoothingFactor.
            double smoothedRx = previousRx <= 0.0d ? rxRate : rxRate * alpha + (1.0d - alpha) * previousRx;
            trafficState.rxRateBytesPerSecond = smoothedRx;
            double previousTx = trafficState.txRateBytesPerSecond;
            double smoothedTx = previousTx <= 0.0d ? txRate : alpha * txRate + (1.0d - alpha) * previousTx;
            trafficState.txRateBytesPerSecond = smoothedTx;
            // Idle directions decay faster
            if (rxRate == 0.0d) {
                trafficState.rxRateBytesPerSecond = smoothedRx * 0.55d;
            }
            if (txRate == 0.0d) {
                trafficState.txRateBytesPerSecond = smoothedTx * 0.55d;
            }
            trafficState.lastRxBytes = rx;
            trafficState.lastTxBytes = tx;
            trafficState.lastSampleTimeMs = now;
            // Rates are rounded and clamped at zero before being published with the raw counters
            // and the sample time.
            trafficSnapshot = new TrafficSnapshot(rx, tx, Math.max(0L, Math.round(trafficState.rxRateBytesPerSecond)), Math.max(0L, Math.round(trafficState.txRateBytesPerSecond)), now);
        } else {
            // Stores the counters and time and zeroes both rates, so the following sample measures
            // from here.
            trafficState.lastRxBytes = rx;
            trafficState.lastTxBytes = tx;
            trafficState.lastSampleTimeMs = now;
            trafficState.rxRateBytesPerSecond = 0.0d;
            trafficState.txRateBytesPerSecond = 0.0d;
            trafficSnapshot = new TrafficSnapshot(rx, tx, now, 12);
        }
        MutableStateFlow<TrafficSnapshot> mutableStateFlow = statsFlow;
        mutableStateFlow.getClass();
        mutableStateFlow.setValue(trafficSnapshot);
    }

    /**
     * Leaves the estimator and statistics untouched, so the last snapshot stays the published
     * value alongside Error.
     */
    public static void reportError() {
        ConnectionState connectionState = ConnectionState.Error;
        MutableStateFlow<ConnectionState> mutableStateFlow = stateFlow;
        mutableStateFlow.getClass();
        mutableStateFlow.setValue(connectionState);
    }

    /**
     * Returns early when already Connecting, so a repeated call does not wipe a baseline taken
     * since; otherwise resets like disconnect and then sets Connecting.
     */
    public static void startConnecting() {
        MutableStateFlow<ConnectionState> mutableStateFlow = stateFlow;
        Object value = mutableStateFlow.getValue();
        ConnectionState connectionState = ConnectionState.Connecting;
        if (value == connectionState) {
            return;
        }
        TrafficState trafficState = estimator;
        trafficState.lastRxBytes = -1L;
        trafficState.lastTxBytes = -1L;
        trafficState.lastSampleTimeMs = 0L;
        trafficState.rxRateBytesPerSecond = 0.0d;
        trafficState.txRateBytesPerSecond = 0.0d;
        TrafficSnapshot trafficSnapshot = new TrafficSnapshot(0L, 0L, 0L, 31);
        MutableStateFlow<TrafficSnapshot> mutableStateFlow2 = statsFlow;
        mutableStateFlow2.getClass();
        mutableStateFlow2.setValue(trafficSnapshot);
        mutableStateFlow.getClass();
        mutableStateFlow.setValue(connectionState);
    }
}
