// Stand-in for the sing-box Go core (libbox), written for this project's tests and JVM host.
// It is not the real library: only the members the app calls, with small real behaviour.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    NetworkInterface next();

    boolean hasNext();
}
