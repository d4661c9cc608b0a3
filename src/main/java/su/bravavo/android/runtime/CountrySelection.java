/*
 * Picks which country-tagged proxy outbound a libbox configuration should use, and remembers a
 * per-profile country choice in an atomic JSON file. With an explicit choice, resolve freezes the
 * configuration on it. With "auto", resolve starts a temporary probe service that has one
 * authenticated loopback HTTP inbound routed to each candidate, times HTTPS round trips through
 * all of them in parallel, and freezes on the fastest. A shared epoch counter and a registry of
 * open sockets let cancel stop a running resolve from another thread; each stage compares the
 * epoch it started with against the current one.
 */
package su.bravavo.android.runtime;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Base64;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.OverrideOptions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CountrySelection {
    private static final String CHOICE = "rowray-country-choice.json";
    /**
     * Generation counter: callers read epoch() before resolve and pass it in, and any cancel bumps
     * it so work started under the old value throws CancellationException or returns -1.
     */
    private static final AtomicLong EPOCH = new AtomicLong();
    /**
     * Holds every probe socket while it is open, so cancel and resolve's cleanup can close them
     * and unblock pending reads; iteration is guarded by the list's own lock.
     */
    private static final List<Socket> SOCKETS = Collections.synchronizedList(new ArrayList<>());

    private CountrySelection() {}

    public static final class NoReachableCountryException extends IOException {}
    public static final class CountryUnavailableException extends IOException {}

    /**
     * The epoch is bumped before the sockets are closed, so a read that fails because its socket
     * closed is then seen as a cancellation by the epoch checks.
     */
    public static void cancel() {
        EPOCH.incrementAndGet();
        synchronized (SOCKETS) {
            for (Socket socket : SOCKETS) {
                try { socket.close(); } catch (IOException ignored) {}
            }
        }
    }

    public static long epoch() { return EPOCH.get(); }

    /**
     * Extracts the country from tags such as "rowray-DE-3", giving "DE" from characters 7 to 8.
     * Null or any other shape gives "", which resolve treats as a selector that is not a country
     * selector.
     */
    public static String code(String tag) {
        return tag != null && tag.matches("rowray-[A-Z]{2}-[0-9]+") ? tag.substring(7, 9) : "";
    }

    /**
     * Returns the stored country only if it was saved for this same profileId and matches "auto"
     * or two capitals. A missing file, bad JSON or any exception, including a null profileId,
     * yields "auto".
     */
    public static String choice(Context context, String profileId) {
        try {
            JSONObject value = new JSONObject(new String(
                new AtomicFile(new File(context.getFilesDir(), CHOICE)).readFully(),
                StandardCharsets.UTF_8
            ));
            String country = value.optString("country", "auto");
            return profileId.equals(value.optString("profileId")) &&
                country.matches("auto|[A-Z]{2}") ? country : "auto";
        } catch (Exception ignored) {
            return "auto";
        }
    }

    /**
     * Ids that are not 64 lowercase hex characters, and countries outside "auto" or two capitals,
     * are ignored without writing. AtomicFile makes readers see either the old or the new choice,
     * and failWrite rolls back a partial write.
     */
    public static void choose(Context context, String profileId, String country) {
        if (profileId == null || !profileId.matches("[a-f0-9]{64}") ||
            !country.matches("auto|[A-Z]{2}")) return;
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), CHOICE));
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(new JSONObject()
                .put("profileId", profileId)
                .put("country", country)
                .toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
            context.sendBroadcast(new Intent("su.bravavo.android.action.PROFILE_INFO_CHANGED")
                    .setPackage(context.getPackageName()),
                context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION");
        } catch (Exception ignored) {
            file.failWrite(output);
        }
    }

    /**
     * Returns the configuration unchanged if it has no "proxy" selector, the selector has at most
     * one member, or any member is not a country tag; otherwise returns CountryPolicy.freeze of
     * it. On the auto path it reloads commandServer with a probe configuration and then closes the
     * service, so the caller must start the real service itself afterwards.
     */
    public static String resolve(
        Context context,
        String configuration,
        CommandServer commandServer,
        long epoch
    ) throws Exception {
        if (epoch != EPOCH.get()) throw new CancellationException();
        JSONObject root = new JSONObject(configuration);
        JSONArray outbounds = root.optJSONArray("outbounds");
        JSONObject proxy = null;
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            // If several outbounds match, the last one wins.
            if ("proxy".equals(outbound.optString("tag")) &&
                "selector".equals(outbound.optString("type"))) proxy = outbound;
        }
        if (proxy == null || proxy.getJSONArray("outbounds").length() <= 1)
            return configuration;

        JSONArray tags = proxy.getJSONArray("outbounds");
        // Caps the number of candidates, which bounds the number of ports, inbounds and probe
        // threads.
        if (tags.length() > 16) throw new IOException("Too many VPN candidates");
        JSONObject profile;
        try {
            profile = new JSONObject(new String(new AtomicFile(new File(
                context.getFilesDir(), "rowray-profile-info.json"
            )).readFully(), StandardCharsets.UTF_8));
        } catch (Exception ignored) { profile = new JSONObject(); }
        // Without profile info the id is "", which cannot match a stored id because choose only
        // stores 64-hex ids, so the request falls back to "auto".
        String requested = choice(context, profile.optString("profileId", ""));
        List<String> candidates = new ArrayList<>();
        for (int i = 0; i < tags.length(); i++) {
            String tag = tags.getString(i);
            if (code(tag).isEmpty()) return configuration;
            candidates.add(tag);
        }
        List<String> tested = CountryPolicy.candidates(candidates, requested);
        // CountryPolicy.candidates narrows the list for the requested country; an empty result
        // means the requested country is not offered.
        if (tested.isEmpty()) throw new CountryUnavailableException();
        // An explicit country is frozen on the first candidate without any probing.
        if (!"auto".equals(requested))
            return CountryPolicy.freeze(configuration, tested.get(0));

        // A 5200 ms budget is shared by all probes, and the same figure caps the wait in probe.
        long deadline = SystemClock.elapsedRealtime() + 5200L;
        // At most 8 threads: with 12 candidates, 8 probe at once and 4 wait in the queue, all
        // still bound by the same deadline.
        ExecutorService executor = Executors.newFixedThreadPool(
            Math.min(8, tested.size()),
            runnable -> {
                Thread thread = new Thread(runnable, "rowray-country-preflight");
                thread.setDaemon(true);
                return thread;
            }
        );
        List<Future<Long>> futures = new ArrayList<>();
        // A fresh random password each run, so the probe inbounds only accept requests carrying
        // it.
        String password = UUID.randomUUID().toString();
        // A deep copy made by reserialising keeps the original outbounds, so the rules below can
        // target them.
        JSONObject probe = new JSONObject(root.toString());
        JSONArray inbounds = new JSONArray();
        JSONArray rules = new JSONArray();
        List<Integer> ports = new ArrayList<>();
        for (int i = 0; i < tested.size(); i++) {
            int port;
            // Binds an ephemeral loopback port, releases it and keeps it for libbox to bind; the
            // loop only rejects ports already taken within this run.
            do {
                try (ServerSocket allocator = new ServerSocket(
                    0, 1, InetAddress.getByName("127.0.0.1")
                )) { port = allocator.getLocalPort(); }
            } while (ports.contains(port));
            ports.add(port);
            String tag = "preflight-" + i;
            inbounds.put(new JSONObject()
                .put("type", "http")
                .put("tag", tag)
                .put("listen", "127.0.0.1")
                .put("listen_port", port)
                .put("users", new JSONArray().put(new JSONObject()
                    .put("username", "rowray")
                    .put("password", password))));
            // Inbound i routes to candidate i, so ports, futures and latencies all share the index
            // order of tested.
            rules.put(new JSONObject()
                .put("inbound", new JSONArray().put(tag))
                .put("outbound", tested.get(i)));
        }
        // The probe service gets only the preflight inbounds, no "experimental" section, a local
        // DNS server, and unmatched traffic routed to the first candidate.
        probe.put("inbounds", inbounds).remove("experimental");
        probe.put("dns", new JSONObject()
            .put("servers", new JSONArray().put(new JSONObject()
                .put("type", "local")
                .put("tag", "local")))
            .put("final", "local"));
        probe.put("route", new JSONObject()
            .put("rules", rules)
            .put("final", tested.get(0))
            .put("default_domain_resolver", "local")
            .put("auto_detect_interface", true));

        String selected;
        try {
            // Checked again because building the probe configuration and binding ports took time
            // after the first check.
            if (epoch != EPOCH.get()) throw new CancellationException();
            commandServer.startOrReloadService(probe.toString(), new OverrideOptions());
            for (int port : ports)
                futures.add(executor.submit(
                    () -> probe(port, password, epoch, deadline)
                ));

            // Polls every 25 ms until all probes finish, the deadline passes or a cancel arrives;
            // a cancellation goes straight to the teardown in finally.
            while (true) {
                if (EPOCH.get() != epoch || Thread.currentThread().isInterrupted())
                    throw new CancellationException();
                boolean completed = true;
                for (Future<Long> future : futures) completed &= future.isDone();
                if (completed || SystemClock.elapsedRealtime() >= deadline) break;
                Thread.sleep(25);
            }
            // Unfinished or failed probes stay -1. Finished ones hold a latency, -1, or
            // CountryPolicy.VERIFIED_WITHOUT_METRIC for "reachable but not timed"; fastest pairs
            // them with tested by index and returns null if none qualifies.
            long[] latencies = new long[futures.size()];
            Arrays.fill(latencies, -1L);
            for (int i = 0; i < futures.size(); i++) {
                if (!futures.get(i).isDone()) continue;
                try {
                    latencies[i] = futures.get(i).get();
                } catch (Exception ignored) {}
            }
            selected = CountryPolicy.fastest(tested, latencies);
            if (selected == null) throw new NoReachableCountryException();
        } finally {
            for (Future<Long> future : futures) future.cancel(true);
            executor.shutdownNow();
            synchronized (SOCKETS) {
                for (Socket socket : SOCKETS) {
                    try { socket.close(); } catch (IOException ignored) {}
                }
            }
            commandServer.closeService();
        }
        // A cancel that arrived during teardown still discards the result.
        if (EPOCH.get() != epoch) throw new CancellationException();
        return CountryPolicy.freeze(configuration, selected);
    }

    /**
     * Races the two endpoints through one local port and returns the first non-negative latency. A
     * VERIFIED_WITHOUT_METRIC from one endpoint keeps it waiting for the other; for example,
     * gstatic giving the marker and cloudflare giving 120 returns 120. It returns the marker if no
     * latency arrives, and -1 if neither endpoint succeeds, the run is cancelled or the wait times
     * out.
     */
    private static long probe(int port, String password, long epoch, long deadline) {
        ExecutorService executor = Executors.newFixedThreadPool(
            2,
            runnable -> {
                Thread thread = new Thread(runnable, "rowray-country-endpoint");
                thread.setDaemon(true);
                return thread;
            }
        );
        ExecutorCompletionService<Long> completed = new ExecutorCompletionService<>(executor);
        List<ProbeAttempt> attempts = new ArrayList<>();
        List<Future<Long>> futures = new ArrayList<>();
        boolean preserveFreshness = false;
        try {
            for (String endpoint : new String[] {
                "www.gstatic.com",
                "cp.cloudflare.com"
            }) {
                ProbeAttempt attempt = new ProbeAttempt(
                    port, password, endpoint, epoch, deadline
                );
                attempts.add(attempt);
                futures.add(completed.submit(attempt));
            }
            for (int i = 0; i < attempts.size(); i++) {
                if (epoch != EPOCH.get() || Thread.currentThread().isInterrupted()) return -1L;
                // Waits at most the time left before the deadline, capped at 5200 ms; once the
                // deadline has passed, remaining throws, and the catch returns the marker or -1.
                Future<Long> result = completed.poll(
                    remaining(deadline, 5200), TimeUnit.MILLISECONDS
                );
                if (result == null) return preserveFreshness ? CountryPolicy.VERIFIED_WITHOUT_METRIC : -1L;
                long value = result.get();
                if (value >= 0) return value;
                if (value == CountryPolicy.VERIFIED_WITHOUT_METRIC) preserveFreshness = true;
            }
            return preserveFreshness ? CountryPolicy.VERIFIED_WITHOUT_METRIC : -1L;
        } catch (Exception ignored) {
            return preserveFreshness ? CountryPolicy.VERIFIED_WITHOUT_METRIC : -1L;
        } finally {
            // Cancelling the attempts first closes their sockets, which unblocks reads that
            // interrupting the threads alone would not end.
            for (ProbeAttempt attempt : attempts) attempt.cancel();
            for (Future<Long> future : futures) future.cancel(true);
            executor.shutdownNow();
        }
    }

    /**
     * A single measured connection: TCP to the local inbound, an HTTP CONNECT with Basic auth that
     * must get 200, TLS to the endpoint with hostname checking, then four keep-alive GET
     * /generate_204 requests. The socket is registered in SOCKETS and with the attempt before
     * connecting, so either cancel path can close it; finally unregisters it.
     */
    private static long exchange(
        int port,
        String password,
        String endpoint,
        long epoch,
        long deadline,
        ProbeAttempt attempt
    ) throws Exception {
        Socket socket = new Socket();
        SOCKETS.add(socket);
        try {
            attempt.watch(socket);
            if (epoch != EPOCH.get()) throw new CancellationException();
            // Connecting may take at most 500 ms, and the CONNECT reply at most 2000 ms, each
            // clipped to the deadline.
            socket.connect(
                new InetSocketAddress("127.0.0.1", port), remaining(deadline, 500)
            );
            socket.setSoTimeout(remaining(deadline, 2000));
            String credentials = Base64.encodeToString(
                ("rowray:" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP
            );
            socket.getOutputStream().write(("CONNECT " + endpoint + ":443 HTTP/1.1\r\n" +
                "Host: " + endpoint + ":443\r\nProxy-Authorization: Basic " + credentials +
                "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            readHeaders(socket.getInputStream(), 200);
            // autoClose is true, so closing the TLS socket also closes the tunnelled socket
            // beneath it.
            try (SSLSocket tls = (SSLSocket) ((SSLSocketFactory)
                SSLSocketFactory.getDefault()
            ).createSocket(socket, endpoint, 443, true)) {
                SSLParameters tlsParameters = tls.getSSLParameters();
                // "HTTPS" identification makes the handshake check the certificate against the
                // endpoint host name.
                tlsParameters.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(tlsParameters);
                tls.setSoTimeout(remaining(deadline, 2000));
                tls.startHandshake();
                BufferedInputStream input = new BufferedInputStream(tls.getInputStream());
                OutputStream output = tls.getOutputStream();
                byte[] request = ("GET /generate_204 HTTP/1.1\r\nHost: " +
                    endpoint + "\r\nUser-Agent: ROWRAY-Country-Probe/1.1.15\r\n" +
                    "Connection: keep-alive\r\nCache-Control: no-cache\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII);
                // The first request warms up the connection; the median of the next three is returned.
                long[] samples = new long[3];
                // Each round is timed from the write to the end of the reply headers, with each
                // read limited to 1500 ms or the time left.
                for (int attempt_index = 0; attempt_index < 4; attempt_index++) {
                    if (epoch != EPOCH.get() || attempt.cancelled ||
                        Thread.currentThread().isInterrupted()) throw new CancellationException();
                    try {
                        tls.setSoTimeout(remaining(deadline, 1500));
                        long started = SystemClock.elapsedRealtimeNanos();
                        output.write(request);
                        output.flush();
                        boolean reusable = readHeaders(input, 204);
                        // Round 0 is not stored; rounds 1 to 3 fill samples[0] to samples[2].
                        if (attempt_index > 0) samples[attempt_index - 1] = Math.max(0L,
                            TimeUnit.NANOSECONDS.toMillis(
                                SystemClock.elapsedRealtimeNanos() - started
                            )
                        );
                        // A reply that forbids reuse before the last round leaves too few samples,
                        // but it still proves the route works.
                        if (!reusable && attempt_index < 3) return CountryPolicy.VERIFIED_WITHOUT_METRIC;
                    } catch (IOException exception) {
                        // A failure after the first 204 still counts as reachable; a failure on
                        // the first round propagates to call, which returns -1 or retries a
                        // refused connection.
                        if (attempt_index > 0) return CountryPolicy.VERIFIED_WITHOUT_METRIC;
                        throw exception;
                    }
                }
                // The median: samples 90, 40 and 60 sort to 40, 60 and 90, giving 60.
                Arrays.sort(samples);
                return samples[1];
            }
        } finally {
            try { socket.close(); } finally { SOCKETS.remove(socket); }
        }
    }

    /**
     * Runs exchange for one endpoint. Only ConnectException is retried, at most three tries 40 ms
     * apart; any other failure, or cancellation, gives -1.
     */
    private static final class ProbeAttempt implements Callable<Long> {
        private final int port;
        private final String password;
        private final String endpoint;
        private final long epoch;
        private final long deadline;
        private Socket socket;
        /**
         * Volatile so that exchange's loop sees a cancel without taking the lock.
         */
        private volatile boolean cancelled;

        ProbeAttempt(
            int port, String password, String endpoint, long epoch, long deadline
        ) {
            this.port = port;
            this.password = password;
            this.endpoint = endpoint;
            this.epoch = epoch;
            this.deadline = deadline;
        }

        @Override
        public Long call() {
            long started = SystemClock.elapsedRealtime();
            // Each attempt gets 4800 ms or whatever remains of the shared deadline, whichever is
            // sooner; starting with 3000 ms left gives 3000.
            long attemptDeadline = Math.min(deadline, started + 4800);
            for (int attempt = 0; attempt < 3 && !cancelled; attempt++) {
                try {
                    return exchange(port, password, endpoint, epoch, attemptDeadline, this);
                } catch (ConnectException refused) {
                    if (attempt == 2 || epoch != EPOCH.get() || cancelled) return -1L;
                    try { Thread.sleep(40); } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        return -1L;
                    }
                } catch (Exception ignored) {
                    return -1L;
                }
            }
            return -1L;
        }

        /**
         * cancel and watch share one lock, so a socket watched before cancel is closed here and
         * one watched afterwards is closed inside watch; no socket escapes both.
         */
        synchronized void cancel() {
            cancelled = true;
            if (socket != null) {
                try { socket.close(); } catch (IOException ignored) {}
            }
        }

        synchronized void watch(Socket value) throws IOException {
            socket = value;
            if (cancelled) {
                value.close();
                throw new IOException("Probe cancelled");
            }
        }
    }

    /**
     * Gives the smaller of the time left and maximum; for example, 300 ms left with a maximum of
     * 2000 gives 300. The int cast cannot overflow because the value is at most maximum.
     */
    private static int remaining(long deadline, int maximum) throws IOException {
        long value = deadline - SystemClock.elapsedRealtime();
        if (value <= 0) throw new IOException("Preflight deadline");
        return (int) Math.min(maximum, value);
    }

    /**
     * Reads one byte at a time so nothing past the header block is consumed, which matters after
     * CONNECT, where the next bytes belong to TLS. The status line must be HTTP/1.0 or 1.1 with
     * the expected code. Returns true only for HTTP/1.1 without "Connection: close".
     */
    private static boolean readHeaders(InputStream input, int status) throws IOException {
        StringBuilder headers = new StringBuilder();
        while (headers.length() < 16384) {
            int next = input.read();
            if (next < 0) throw new IOException("Unexpected EOF");
            headers.append((char) next);
            if (headers.length() >= 4 &&
                headers.substring(headers.length() - 4).equals("\r\n\r\n")) {
                String[] lines = headers.toString().split("\r\n");
                if (!lines[0].matches(
                    "HTTP/1\\.[01] " + status + "(?: [\\x20-\\x7e]*)?"
                )) throw new IOException("Unexpected HTTP status");
                boolean reusable = lines[0].startsWith("HTTP/1.1 ");
                // Only 204 replies are checked: a body would be left unread and corrupt the next
                // response on the kept-alive connection, so a non-zero Content-Length or any
                // Transfer-Encoding is rejected.
                if (status == 204) for (int i = 1; i < lines.length; i++) {
                    int separator = lines[i].indexOf(':');
                    if (separator <= 0) throw new IOException("Malformed response");
                    String name = lines[i].substring(0, separator)
                        .trim().toLowerCase(Locale.ROOT);
                    String value = lines[i].substring(separator + 1).trim();
                    if ("transfer-encoding".equals(name) || ("content-length".equals(name) &&
                        !"0".equals(value))) throw new IOException(
                        "Invalid HTTPS response framing"
                    );
                    if ("connection".equals(name)) for (String part : value.split(",")) {
                        if (part.trim().equalsIgnoreCase("close")) reusable = false;
                    }
                }
                return reusable;
            }
        }
        throw new IOException("HTTP headers too large");
    }
}
