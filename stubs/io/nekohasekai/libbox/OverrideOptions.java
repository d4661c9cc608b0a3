// Stand-in for the sing-box Go core (libbox), written for this project's tests and JVM host.
// It is not the real library: only the members the app calls, with small real behaviour.
package io.nekohasekai.libbox;

/** No override is used by the app; the stand-in ignores it. */
public final class OverrideOptions {
    public OverrideOptions() {
    }
}
