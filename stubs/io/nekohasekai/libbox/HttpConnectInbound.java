// Stand-in for the sing-box Go core (libbox), written for this project's tests and JVM host.
// It is not the real library: only the members the app calls, with small real behaviour.
package io.nekohasekai.libbox;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One "http" inbound: a plain HTTP CONNECT proxy. With users it wants Proxy-Authorization Basic
 * (407 otherwise). It connects straight to the requested host:port, answers 200 and relays both
 * ways on daemon threads, adding client-to-target bytes to uplink and target-to-client bytes to
 * downlink. Other methods get 405, an unreachable target 502.
 */
final class HttpConnectInbound {
    private static final int MAX_HEADER = 16384;
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int HEADER_TIMEOUT_MS = 30_000;

    private final ServerSocket server;
    private final Map<String, String> users;
    private final AtomicLong uplink;
    private final AtomicLong downlink;
    private final Set<Socket> sockets = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private volatile boolean closed;
    private Thread acceptThread;

    HttpConnectInbound(InetAddress listen, int port, Map<String, String> users,
                       AtomicLong uplink, AtomicLong downlink) throws IOException {
        this.server = new ServerSocket();
        this.server.setReuseAddress(true);
        try {
            this.server.bind(new InetSocketAddress(listen, port), 50);
        } catch (IOException e) {
            this.server.close();
            throw new IOException("http inbound cannot listen on " + listen.getHostAddress() + ":" + port + ": " + e.getMessage(), e);
        }
        this.users = users;
        this.uplink = uplink;
        this.downlink = downlink;
    }

    void start() {
        acceptThread = daemon("libbox-http-" + server.getLocalPort(), this::acceptLoop);
        acceptThread.start();
    }

    /** Returns once the port no longer accepts connections. */
    void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        // The JDK releases a listening socket only when a blocked accept() has returned.
        Thread thread = acceptThread;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (Socket socket : sockets) closeQuietly(socket);
        sockets.clear();
    }

    private void acceptLoop() {
        while (!closed) {
            Socket client;
            try {
                client = server.accept();
            } catch (IOException e) {
                return;
            }
            if (!track(client)) return;
            daemon("libbox-http-conn", () -> serve(client)).start();
        }
    }

    private void serve(Socket client) {
        Socket target = null;
        try {
            client.setSoTimeout(HEADER_TIMEOUT_MS);
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String head = readHead(in);
            if (head == null) {
                drop(client);
                return;
            }
            String[] lines = head.split("\r\n");
            String[] request = lines[0].split(" ");
            if (request.length != 3 || !request[2].startsWith("HTTP/1.")) {
                reply(client, "400 Bad Request", "");
                return;
            }
            if (!users.isEmpty() && !authorized(lines)) {
                reply(client, "407 Proxy Authentication Required", "Proxy-Authenticate: Basic realm=\"proxy\"\r\n");
                return;
            }
            // Only CONNECT is tunnelled here, and any other method gets 405, whereas sing-box's
            // http inbound also proxies plain HTTP requests such as a GET with an absolute URI.
            if (!"CONNECT".equals(request[0])) {
                reply(client, "405 Method Not Allowed", "Allow: CONNECT\r\n");
                return;
            }
            InetSocketAddress address = parseAuthority(request[1]);
            if (address == null) {
                reply(client, "400 Bad Request", "");
                return;
            }
            target = new Socket();
            if (!track(target)) {
                drop(client);
                return;
            }
            try {
                target.connect(address, CONNECT_TIMEOUT_MS);
            } catch (IOException e) {
                drop(target);
                reply(client, "502 Bad Gateway", "");
                return;
            }
            client.setSoTimeout(0);
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            relay(client, target);
        } catch (IOException e) {
            drop(client);
            if (target != null) drop(target);
        }
    }

    /** Both directions run until EOF; the peer then gets a half-close. Both sockets close at the end. */
    private void relay(Socket client, Socket target) {
        AtomicInteger open = new AtomicInteger(2);
        Runnable finish = () -> {
            if (open.decrementAndGet() == 0) {
                drop(client);
                drop(target);
            }
        };
        daemon("libbox-http-down", () -> pipe(target, client, downlink, finish)).start();
        pipe(client, target, uplink, finish);
    }

    private void pipe(Socket from, Socket to, AtomicLong counter, Runnable finish) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                out.flush();
                counter.addAndGet(n);
            }
            try {
                to.shutdownOutput();
            } catch (IOException ignored) {
            }
        } catch (IOException e) {
            drop(from);
            drop(to);
        } finally {
            finish.run();
        }
    }

    private boolean authorized(String[] lines) {
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon <= 0) continue;
            if (!"proxy-authorization".equals(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT))) continue;
            String value = lines[i].substring(colon + 1).trim();
            if (!value.regionMatches(true, 0, "Basic ", 0, 6)) return false;
            String decoded;
            try {
                decoded = new String(Base64.getDecoder().decode(value.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return false;
            }
            int separator = decoded.indexOf(':');
            if (separator < 0) return false;
            String password = users.get(decoded.substring(0, separator));
            return password != null && password.equals(decoded.substring(separator + 1));
        }
        return false;
    }

    /** "host:port" or "[v6]:port"; null when malformed. The host is resolved on connect. */
    private static InetSocketAddress parseAuthority(String authority) {
        String host;
        String port;
        if (authority.startsWith("[")) {
            int end = authority.indexOf("]:");
            if (end < 0) return null;
            host = authority.substring(1, end);
            port = authority.substring(end + 2);
        } else {
            int colon = authority.lastIndexOf(':');
            if (colon <= 0 || authority.indexOf(':') != colon) return null;
            host = authority.substring(0, colon);
            port = authority.substring(colon + 1);
        }
        try {
            int value = Integer.parseInt(port);
            if (value < 1 || value > 65535 || host.isEmpty()) return null;
            return new InetSocketAddress(host, value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Reads up to the blank line one byte at a time, so no tunnel bytes are consumed. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.length() < MAX_HEADER) {
            int next = in.read();
            if (next < 0) return null;
            head.append((char) next);
            int length = head.length();
            if (length >= 4 && head.charAt(length - 4) == '\r' && head.charAt(length - 3) == '\n'
                && head.charAt(length - 2) == '\r' && head.charAt(length - 1) == '\n') {
                return head.substring(0, length - 4);
            }
        }
        return null;
    }

    private void reply(Socket client, String status, String headers) {
        try {
            OutputStream out = client.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (IOException ignored) {
        }
        drop(client);
    }

    /** Registers a socket so close() can close it; false (and closed) when the inbound is closed. */
    private boolean track(Socket socket) {
        sockets.add(socket);
        if (closed) {
            drop(socket);
            return false;
        }
        return true;
    }

    private void drop(Socket socket) {
        sockets.remove(socket);
        closeQuietly(socket);
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static Thread daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        return thread;
    }
}
