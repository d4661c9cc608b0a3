// Stand-in for the sing-box Go core (libbox), written for this project's tests and JVM host.
// It is not the real library: only the members the app calls, with small real behaviour.
package io.nekohasekai.libbox;

/** Traffic status sent to command clients: rates in bytes per second, totals in bytes. */
public final class StatusMessage {
    private long uplink;
    private long downlink;
    private long uplinkTotal;
    private long downlinkTotal;

    public StatusMessage() {
    }

    public long getUplink() {
        return uplink;
    }

    public void setUplink(long uplink) {
        this.uplink = uplink;
    }

    public long getDownlink() {
        return downlink;
    }

    public void setDownlink(long downlink) {
        this.downlink = downlink;
    }

    public long getUplinkTotal() {
        return uplinkTotal;
    }

    public void setUplinkTotal(long uplinkTotal) {
        this.uplinkTotal = uplinkTotal;
    }

    public long getDownlinkTotal() {
        return downlinkTotal;
    }

    public void setDownlinkTotal(long downlinkTotal) {
        this.downlinkTotal = downlinkTotal;
    }
}
