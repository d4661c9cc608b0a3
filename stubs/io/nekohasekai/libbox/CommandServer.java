// Stand-in for the sing-box Go core (libbox), written for this project's tests and JVM host.
// It is not the real library: only the members the app calls, with small real behaviour.
package io.nekohasekai.libbox;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one service at a time from a config: for the tun inbound it builds TunOptions and calls
 * PlatformInterface.openTun; every "http" inbound with listen and listen_port becomes a plain
 * HTTP CONNECT proxy that connects directly and counts the bytes it relays. It proxies nothing
 * else. The last started, not yet closed server is what command clients read.
 */
public final class CommandServer {
    private static volatile CommandServer running;

    public final int refnum = Libbox.nextRefnum();
    private final PlatformInterface platform;
    private final List<HttpConnectInbound> inbounds = new ArrayList<>();
    private volatile AtomicLong uplink = new AtomicLong();
    private volatile AtomicLong downlink = new AtomicLong();
    private boolean closed;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        // The handler argument is dropped, so none of its callbacks ever run; libbox's server
        // calls it, for example to stop or reload the service on a client's command.
        this.platform = platform;
    }

    public synchronized void start() {
        // Unlike libbox, which opens the command listener here and can fail, this only records the
        // server in the static field that command clients read.
        if (closed) throw new IllegalStateException("command server is closed");
        running = this;
    }

    /**
     * Checks the config as Libbox.checkConfig does, closes the running service, then opens the
     * tun and the http inbounds. On any failure what was opened is closed again.
     */
    public synchronized void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        if (closed) throw new IllegalStateException("command server is closed");
        JSONObject config = Libbox.parseConfig(configContent);
        closeService();
        uplink = new AtomicLong();
        downlink = new AtomicLong();
        try {
            JSONArray entries = config.getJSONArray("inbounds");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject inbound = entries.getJSONObject(i);
                if ("tun".equals(inbound.getString("type"))) openTun(inbound);
            }
            for (int i = 0; i < entries.length(); i++) {
                JSONObject inbound = entries.getJSONObject(i);
                if ("http".equals(inbound.getString("type"))) startHttp(inbound);
            }
        } catch (Exception e) {
            closeService();
            throw e;
        }
    }

    public synchronized void closeService() {
        for (HttpConnectInbound inbound : inbounds) inbound.close();
        inbounds.clear();
    }

    public synchronized void close() {
        closeService();
        closed = true;
        if (running == this) running = null;
    }

    /** The stand-in keeps no network state to reset. */
    public void resetNetwork() {
    }

    /** {uplink, downlink} byte totals of the running server's service, zeros when none. */
    static long[] runningTotals() {
        CommandServer server = running;
        if (server == null) return new long[] {0L, 0L};
        return new long[] {server.uplink.get(), server.downlink.get()};
    }

    private void openTun(JSONObject inbound) {
        if (platform == null) throw new IllegalStateException("no platform interface for the tun inbound");
        int fd = platform.openTun(new ConfigTunOptions(inbound));
        if (fd < 0) throw new IllegalStateException("openTun returned an invalid descriptor: " + fd);
    }

    private void startHttp(JSONObject inbound) throws IOException {
        if (!inbound.has("listen") || !inbound.has("listen_port")) return;
        String listen = inbound.optString("listen");
        int port = inbound.optInt("listen_port", -1);
        if (port < 0 || port > 65535) throw new IllegalArgumentException("Invalid config: bad listen_port " + inbound.opt("listen_port"));
        Map<String, String> users = new HashMap<>();
        JSONArray list = inbound.optJSONArray("users");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject user = list.optJSONObject(i);
            if (user != null) users.put(user.optString("username"), user.optString("password"));
        }
        HttpConnectInbound proxy = new HttpConnectInbound(
            InetAddress.getByName(listen), port, users, uplink, downlink);
        inbounds.add(proxy);
        proxy.start();
    }
}
