/*
 * Mutable holder for the last byte counters and sample time, the current rx and tx rates, and a
 * fixed smoothing factor of 0.42.
 */
package app.bravavo;

public final class TrafficState {
    public long lastRxBytes = -1;
    public long lastTxBytes = -1;
    public long lastSampleTimeMs = 0;
    public double rxRateBytesPerSecond = 0.0d;
    public double txRateBytesPerSecond = 0.0d;
    public final double smoothingFactor = 0.42d;
}
