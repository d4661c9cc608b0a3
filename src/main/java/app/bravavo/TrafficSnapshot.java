/*
 * Immutable record of one traffic sample: total received and sent bytes, a per-second rate for
 * each, and the sample time in milliseconds. equals, hashCode and toString all cover the same five
 * fields.
 */
package app.bravavo;

import hashing.Hashing;

public final class TrafficSnapshot {
    public final long rxBytes;
    public final long rxRateBytesPerSecond;
    public final long txBytes;
    public final long txRateBytesPerSecond;
    public final long updatedAtMs;

    /**
     * The argument order is rx, tx, rx rate, tx rate, time, which differs from the order the
     * fields are declared in.
     */
    public TrafficSnapshot(long j, long j2, long j3, long j4, long j5) {
        this.rxBytes = j;
        this.txBytes = j2;
        this.rxRateBytesPerSecond = j3;
        this.txRateBytesPerSecond = j4;
        this.updatedAtMs = j5;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TrafficSnapshot)) {
            return false;
        }
        TrafficSnapshot trafficSnapshot = (TrafficSnapshot) obj;
        if (this.rxBytes != trafficSnapshot.rxBytes) {
            return false;
        }
        if (this.txBytes != trafficSnapshot.txBytes) {
            return false;
        }
        if (this.rxRateBytesPerSecond != trafficSnapshot.rxRateBytesPerSecond) {
            return false;
        }
        if (this.txRateBytesPerSecond != trafficSnapshot.txRateBytesPerSecond) {
            return false;
        }
        return this.updatedAtMs == trafficSnapshot.updatedAtMs;
    }

    @Override
    public final int hashCode() {
        // Mixes in all five fields that equals compares, so snapshots that are equal get the same
        // hash.
        return Long.hashCode(this.updatedAtMs) + Hashing.combine(Hashing.combine(Hashing.combine(Long.hashCode(this.rxBytes) * 31, 31, this.txBytes), 31, this.rxRateBytesPerSecond), 31, this.txRateBytesPerSecond);
    }

    @Override
    public final String toString() {
        long j = this.rxBytes;
        long j2 = this.txBytes;
        long j3 = this.rxRateBytesPerSecond;
        long j4 = this.txRateBytesPerSecond;
        long j5 = this.updatedAtMs;
        StringBuilder sb = new StringBuilder("TrafficSnapshot(rxBytes=");
        sb.append(j);
        sb.append(", txBytes=");
        sb.append(j2);
        sb.append(", rxRateBytesPerSecond=");
        sb.append(j3);
        sb.append(", txRateBytesPerSecond=");
        sb.append(j4);
        sb.append(", updatedAtMs=");
        sb.append(j5);
        sb.append(")");
        return sb.toString();
    }

    // Bits of i select which arguments fall back to 0; the rates always start at 0.
    public TrafficSnapshot(long j, long j2, long j3, int i) {
        // Bit 1 zeroes rx, bit 2 zeroes tx and bit 16 zeroes the time; bits 4 and 8 have no
        // effect. For example, arguments (5, 7, 9, 2) give rx 5, tx 0, both rates 0 and time 9.
        this((i & 1) != 0 ? 0L : j, (i & 2) == 0 ? j2 : 0L, 0L, 0L, (i & 16) != 0 ? 0L : j3);
    }
}
