// Stand-in for the sing-box Go core (libbox), written for this project's tests and JVM host.
// It is not the real library: only the members the app calls, with small real behaviour.
package io.nekohasekai.libbox;

/** Implemented by the app; the core sends DNS queries through it. */
public interface LocalDNSTransport {
    boolean raw();

    void lookup(ExchangeContext ctx, String network, String domain);

    void exchange(ExchangeContext ctx, byte[] message);
}
