// Stand-in for the sing-box Go core (libbox), written for this project's tests and JVM host.
// It is not the real library: only the members the app calls, with small real behaviour.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

/** Which commands a client subscribes to (1 = status) and the status interval in nanoseconds. */
public final class CommandClientOptions {
    private final List<Integer> commands = new ArrayList<>();
    private long statusInterval;

    public CommandClientOptions() {
    }

    public void addCommand(int command) {
        synchronized (commands) {
            if (!commands.contains(command)) commands.add(command);
        }
    }

    public long getStatusInterval() {
        return statusInterval;
    }

    public void setStatusInterval(long statusInterval) {
        this.statusInterval = statusInterval;
    }

    boolean hasCommand(int command) {
        synchronized (commands) {
            return commands.contains(command);
        }
    }
}
