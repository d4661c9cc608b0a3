/*
 * Probes whether an Android Network can reach one of two fixed HTTPS hosts and, on a network that
 * has passed before, times repeated requests over one TLS connection. start builds a Session,
 * registers it as the cancellation listener, schedules a task that closes it after TOTAL_MS, and
 * runs it on a small worker pool. On the worker, measure connects to each address from
 * addressOrder until one succeeds, adds TLS, sends a GET and requires a strict 204 through read204
 * and line. Sockets sit in atomic references so the deadline, cancel and worker threads can all
 * close them.
 */
package su.bravavo.android.probe;

import android.net.Network;
import android.os.CancellationSignal;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class WarmHttpsProbe {
    /**
     * Called on the worker thread: success gets the median timed round trip in milliseconds, or -1
     * when only a health check ran or timing was abandoned.
     */
    public interface Callback {
        void success(long handshakeMs);
        void failure(Throwable error);
    }

    /**
     * Whole-probe budget: a Session's deadline is its creation time plus this, and the deadline
     * task closes its sockets after the same span.
     */
    private static final long TOTAL_MS = 5500L;
    /**
     * One line may hold 4096 characters, a whole response head 16384 bytes including line endings,
     * and 64 lines may follow the status line.
     */
    private static final int MAX_LINE_BYTES = 4096;
    private static final int MAX_HEADER_BYTES = 16384;
    private static final int MAX_HEADERS = 64;
    private static final ThreadFactory THREADS = new ThreadFactory() {
        @Override public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "RowrayHttpsProbe");
            thread.setDaemon(true);
            return thread;
        }
    };
    /**
     * No core threads and a SynchronousQueue with two threads at most, so a third concurrent probe
     * is rejected and start reports it as a failure.
     */
    private static final ThreadPoolExecutor WORKERS = new ThreadPoolExecutor(
        0, 2, 15L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), THREADS);
    private static final ScheduledThreadPoolExecutor DEADLINES =
        new ScheduledThreadPoolExecutor(1, THREADS);
    static {
        // Cancelled deadline tasks leave the queue at once, and the single thread may exit after
        // 15 idle seconds.
        DEADLINES.setRemoveOnCancelPolicy(true);
        DEADLINES.setKeepAliveTime(15L, TimeUnit.SECONDS);
        DEADLINES.allowCoreThreadTimeOut(true);
    }
    /**
     * Networks that have answered a warm-up 204; weak keys let a dropped Network be collected, and
     * every access is synchronized because WeakHashMap is not thread-safe.
     */
    private static final WeakHashMap<Network, Boolean> VERIFIED = new WeakHashMap<>();

    private WarmHttpsProbe() {}

    /**
     * IPv4 first, then other non-null addresses, each in input order; [v6a, v4a, null, v6b]
     * becomes [v4a, v6a, v6b], and a null list gives an empty one.
     */
    public static List<InetAddress> addressOrder(List<InetAddress> addresses) {
        List<InetAddress> ordered = new ArrayList<>();
        if (addresses == null) return ordered;
        for (InetAddress address : addresses) {
            if (address instanceof Inet4Address) ordered.add(address);
        }
        for (InetAddress address : addresses) {
            if (address != null && !(address instanceof Inet4Address)) ordered.add(address);
        }
        return ordered;
    }

    /**
     * Returns one CRLF-terminated line without the CRLF; consumed is shared across a response's
     * lines so the byte cap spans the whole head.
     */
    private static String line(InputStream input, int[] consumed) throws IOException {
        StringBuilder builder = new StringBuilder();
        boolean carriage = false;
        // Checked before each read, so a 4096-character line still reaches its CRLF while a 4097th
        // character ends the loop.
        while (builder.length() <= MAX_LINE_BYTES) {
            if (++consumed[0] > MAX_HEADER_BYTES) throw new IOException("HTTPS headers too large");
            int value = input.read();
            if (value < 0) throw new IOException("HTTPS response ended early");
            if (carriage) {
                if (value != '\n') throw new IOException("Malformed HTTPS line ending");
                return builder.toString();
            }
            if (value == '\r') { carriage = true; continue; }
            if (value == '\n' || value == 0 || (value < 0x20 && value != '\t') || value == 0x7F) {
                throw new IOException("Malformed HTTPS header character");
            }
            builder.append((char) value);
        }
        throw new IOException("HTTPS header line too long");
    }

    /**
     * Returns whether another request may follow: only HTTP/1.1 with no close token in a
     * Connection header. Any other status, bad line or body-bearing header throws.
     */
    private static boolean read204(InputStream input) throws IOException {
        int[] used = new int[1];
        String status = line(input, used);
        // "HTTP/1.1 204 No Content" and "HTTP/1.0 204" pass; "HTTP/1.1 200 OK" or "HTTP/2 204"
        // fail.
        if (!status.matches("HTTP/1\\.[01] 204(?: [\\x20-\\x7e]*)?")) {
            throw new IOException("Unexpected HTTPS connectivity status");
        }
        boolean reusable = status.startsWith("HTTP/1.1 ");
        // The blank terminator uses one of the 64 passes, so at most 63 header fields fit.
        for (int header = 0; header < MAX_HEADERS; header++) {
            String value = line(input, used);
            if (value.isEmpty()) return reusable;
            int colon = value.indexOf(':');
            if (colon <= 0 || !value.substring(0, colon).matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")) {
                throw new IOException("Malformed HTTPS response header");
            }
            String name = value.substring(0, colon).toLowerCase(Locale.ROOT);
            String field = value.substring(colon + 1).trim();
            // A 204 carries no body; a transfer coding or nonzero length would leave bytes that
            // the next read204 would misread as a status line.
            if (name.equals("transfer-encoding")) throw new IOException("Unexpected 204 transfer encoding");
            if (name.equals("content-length") && !field.equals("0")) throw new IOException("Unexpected 204 body length");
            if (name.equals("connection")) {
                for (String token : field.split(",")) {
                    if (token.trim().equalsIgnoreCase("close")) reusable = false;
                }
            }
        }
        throw new IOException("Too many HTTPS response headers");
    }

    public static void start(
        Network network, String host, List<InetAddress> addresses,
        CancellationSignal cancellation, Callback callback
    ) {
        final Session session = new Session(network, host, addresses, cancellation, callback);
        // Set before any thread starts; on an already cancelled signal Android calls onCancel at
        // once, closing the session before it runs.
        cancellation.setOnCancelListener(session);
        try {
            session.deadlineTask = DEADLINES.schedule(
                new Runnable() { @Override public void run() { session.close(); } },
                TOTAL_MS, TimeUnit.MILLISECONDS
            );
            WORKERS.execute(session);
        } catch (RuntimeException error) {
            session.finish();
            if (!cancellation.isCanceled()) {
                callback.failure(new IOException("Probe scheduling unavailable", error));
            }
        }
    }

    private static final class Session implements Runnable, CancellationSignal.OnCancelListener {
        private final Network network;
        private final String host;
        private final List<InetAddress> addresses;
        private final CancellationSignal cancellation;
        private final Callback callback;
        /**
         * True until this network passes a warm-up 204; such a session returns -1 after the first
         * response instead of timing.
         */
        private final boolean healthOnly;
        /**
         * socket holds the latest watched socket (TCP, then TLS), transport the raw TCP one;
         * getAndSet makes each close happen once across threads.
         */
        private final AtomicReference<Socket> socket = new AtomicReference<>();
        private final AtomicReference<Socket> transport = new AtomicReference<>();
        private final AtomicBoolean closed = new AtomicBoolean();
        private final long deadline = SystemClock.elapsedRealtime() + TOTAL_MS;
        private volatile ScheduledFuture<?> deadlineTask;

        Session(
            Network network, String host, List<InetAddress> addresses,
            CancellationSignal cancellation, Callback callback
        ) {
            this.network = network;
            this.host = host;
            this.addresses = addresses;
            this.cancellation = cancellation;
            this.callback = callback;
            synchronized (VERIFIED) { healthOnly = !VERIFIED.containsKey(network); }
        }

        private void checkOpen() throws SocketTimeoutException {
            if (closed.get() || cancellation.isCanceled() ||
                SystemClock.elapsedRealtime() >= deadline) {
                throw new SocketTimeoutException("Probe cancelled or deadline elapsed");
            }
        }

        /**
         * Setup errors and a bad warm-up response throw; a failed timed request only returns -1.
         */
        private long measure() throws IOException {
            if (network == null || addresses == null || addresses.isEmpty()) {
                throw new IOException("No VPN route");
            }
            if (!"www.gstatic.com".equals(host) && !"cp.cloudflare.com".equals(host)) {
                throw new IOException("Unexpected probe host");
            }
            Socket connected = null;
            IOException last = null;
            // Each attempt uses the network's socket factory so traffic is bound to it; a failed
            // socket is closed before the next address, and the last error is rethrown.
            for (InetAddress address : addressOrder(addresses)) {
                if (address == null) continue;
                try {
                    checkOpen();
                    Socket candidate = network.getSocketFactory().createSocket();
                    transport.set(candidate);
                    watch(candidate);
                    // With 700 ms left, remaining(1_800) gives 700; once nothing is left it
                    // throws, so later addresses fail at once.
                    candidate.connect(new InetSocketAddress(address, 443), remaining(1_800));
                    candidate.setTcpNoDelay(true);
                    connected = candidate;
                    break;
                } catch (IOException error) {
                    last = error;
                    releaseSocket();
                }
            }
            if (connected == null) throw last == null ? new IOException("No VPN address") : last;
            // autoClose makes closing the TLS socket close the TCP one; hostname checking must be
            // switched on, as a raw SSLSocket does not verify the name.
            SSLSocket secure = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(connected, host, 443, true);
            watch(secure);
            SSLParameters parameters = secure.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            secure.setSSLParameters(parameters);
            secure.setSoTimeout(remaining(2_000));
            secure.startHandshake();
            InputStream input = new BufferedInputStream(secure.getInputStream(), MAX_LINE_BYTES);
            OutputStream output = secure.getOutputStream();
            byte[] request = ("GET /generate_204 HTTP/1.1\r\nHost: " + host +
                "\r\nUser-Agent: ROWRAY-HTTPS-Probe/1.1.15\r\nCache-Control: no-cache" +
                "\r\nPragma: no-cache\r\nConnection: keep-alive\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII);
            secure.setSoTimeout(remaining(2_000));
            output.write(request);
            output.flush();
            // The warm-up exchange is not timed; only its success marks the network verified.
            boolean warmUsable = read204(input);
            synchronized (VERIFIED) { VERIFIED.put(network, Boolean.TRUE); }
            if (healthOnly || !warmUsable) return -1L;
            // Median of three requests over the already warmed connection.
            long[] samples = new long[3];
            for (int index = 0; index < samples.length; index++) {
                final boolean usable;
                try {
                    checkOpen();
                    // A timeout, deadline or any IOException abandons timing with -1 rather than
                    // failing the probe.
                    secure.setSoTimeout(remaining(1_200));
                    long start = SystemClock.elapsedRealtimeNanos();
                    output.write(request);
                    output.flush();
                    usable = read204(input);
                    long elapsed = SystemClock.elapsedRealtimeNanos() - start;
                    if (elapsed < 0L) return -1L;
                    samples[index] = TimeUnit.NANOSECONDS.toMillis(elapsed);
                } catch (IOException error) {
                    return -1L;
                }
                // A close signal on the last response is harmless since no request follows it.
                if (!usable && index + 1 < samples.length) return -1L;
            }
            // Samples 40, 25, 90 sort to 25, 40, 90, giving 40.
            Arrays.sort(samples);
            return samples[1];
        }

        private void releaseSocket() {
            Socket current = transport.getAndSet(null);
            if (current != null) {
                try { current.close(); } catch (IOException ignored) {}
            }
            Socket connected = socket.getAndSet(null);
            if (connected != null && connected != current) {
                try { connected.close(); } catch (IOException ignored) {}
            }
        }

        private int remaining(int requested) throws SocketTimeoutException {
            checkOpen();
            long milliseconds = deadline - SystemClock.elapsedRealtime();
            if (milliseconds <= 0) throw new SocketTimeoutException("Probe deadline elapsed");
            return (int) Math.min(requested, milliseconds);
        }

        /**
         * Publishes before checking closed, so a close that ran just before the set still gets
         * this socket closed here.
         */
        private void watch(Socket current) throws SocketTimeoutException {
            socket.set(current);
            if (closed.get() || cancellation.isCanceled()) {
                releaseSocket();
                throw new SocketTimeoutException("Probe cancelled");
            }
        }

        void close() {
            closed.set(true);
            releaseSocket();
        }

        /**
         * Runs once measure ends or scheduling fails: closes sockets, cancels the deadline task
         * and detaches the listener.
         */
        void finish() {
            close();
            ScheduledFuture<?> task = deadlineTask;
            if (task != null) task.cancel(false);
            cancellation.setOnCancelListener(null);
        }

        @Override public void onCancel() { close(); }

        @Override public void run() {
            long handshake = -1L;
            Exception error = null;
            try {
                handshake = measure();
            } catch (Exception failure) {
                error = failure;
            } finally {
                finish();
            }
            // A cancelled probe reports nothing, even if measure had finished.
            if (cancellation.isCanceled()) return;
            if (error == null) callback.success(handshake);
            else callback.failure(error);
        }
    }
}
