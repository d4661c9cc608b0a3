// Stand-in for the sing-box Go core (libbox), written for this project's tests and JVM host.
// It is not the real library: only the members the app calls, with small real behaviour.
package io.nekohasekai.libbox;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A client of the command server. With command 1 (status) it sends a StatusMessage every
 * statusInterval nanoseconds (1 s when unset), taken from the running command server's relay
 * counters, or zeros when nothing runs.
 */
public final class CommandClient {
    static final int COMMAND_STATUS = 1;
    private static final long DEFAULT_INTERVAL_NANOS = 1_000_000_000L;

    public final int refnum = Libbox.nextRefnum();
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private ScheduledExecutorService timer;
    private boolean connected;
    private long lastUplink;
    private long lastDownlink;
    private long lastTick;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options == null ? new CommandClientOptions() : options;
    }

    /** Does nothing when already connected. */
    public void connect() {
        // libbox's connect dials the command server and throws when it cannot reach it; this one
        // never fails and needs no server listening, because it reads the traffic totals straight
        // from CommandServer's static counters.
        synchronized (this) {
            if (connected) return;
            connected = true;
            long[] totals = CommandServer.runningTotals();
            lastUplink = totals[0];
            lastDownlink = totals[1];
            lastTick = System.nanoTime();
        }
        if (handler != null) handler.connected();
        if (!options.hasCommand(COMMAND_STATUS)) return;
        long interval = options.getStatusInterval() > 0 ? options.getStatusInterval() : DEFAULT_INTERVAL_NANOS;
        synchronized (this) {
            if (!connected) return;
            timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "libbox-command-client-" + refnum);
                thread.setDaemon(true);
                return thread;
            });
            timer.scheduleAtFixedRate(this::tick, interval, interval, TimeUnit.NANOSECONDS);
        }
    }

    /** Stops the status timer; the handler is told with disconnected(...). */
    public void disconnect() {
        synchronized (this) {
            if (!connected) return;
            connected = false;
            if (timer != null) timer.shutdownNow();
            timer = null;
        }
        if (handler != null) handler.disconnected("command client disconnected");
    }

    private void tick() {
        StatusMessage message = new StatusMessage();
        synchronized (this) {
            if (!connected) return;
            long[] totals = CommandServer.runningTotals();
            long now = System.nanoTime();
            long elapsed = Math.max(1L, now - lastTick);
            // A new service starts its counters at zero; then all its bytes count as new.
            long up = totals[0] >= lastUplink ? totals[0] - lastUplink : totals[0];
            long down = totals[1] >= lastDownlink ? totals[1] - lastDownlink : totals[1];
            message.setUplink(up * 1_000_000_000L / elapsed);
            message.setDownlink(down * 1_000_000_000L / elapsed);
            message.setUplinkTotal(totals[0]);
            message.setDownlinkTotal(totals[1]);
            lastUplink = totals[0];
            lastDownlink = totals[1];
            lastTick = now;
        }
        try {
            if (handler != null) handler.writeStatus(message);
        } catch (RuntimeException ignored) {
            // A failing handler must not stop later ticks.
        }
    }
}
