/*
 * Runs one probe race per start call. Each Attempt hooks the caller's CancellationSignal,
 * schedules its deadline and backup tasks on the shared timer, and resolves the first host at
 * once. Each resolved address list goes to WarmHttpsProbe, whose outcome feeds finish or failure.
 * The done flag, claimed once by finish or by outer cancellation, stops later steps, and close
 * cancels both timers and all four per-slot signals.
 */
package su.bravavo.android.probe;

import android.net.DnsResolver;
import android.net.Network;
import android.os.Build;
import android.os.CancellationSignal;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Races HTTPS probes to two hosts over the given {@link Network}; the second one starts after
 * 250 ms, the first success wins, and the attempt fails when both fail or after 6 seconds.
 */
public final class RaceProbe {
    /**
     * Daemon threads do not keep the JVM running; both pools create their threads here.
     */
    private static final ThreadFactory THREADS = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "RowrayProbeRace");
            thread.setDaemon(true);
            return thread;
        }
    };
    /**
     * One thread runs the deadline and backup tasks of every attempt.
     */
    private static final ScheduledThreadPoolExecutor TIMER =
            new ScheduledThreadPoolExecutor(1, THREADS);
    /**
     * With no core threads and no queue, at most four lookups run together. A fifth is rejected
     * with RejectedExecutionException, which resolve counts as a slot failure, and idle threads
     * end after 15 seconds.
     */
    private static final ThreadPoolExecutor DNS =
            new ThreadPoolExecutor(
                    0,
                    4,
                    15L,
                    TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(),
                    THREADS
            );

    static {
        // Cancelled tasks leave the queue at once, and the timer thread ends after 15 idle
        // seconds.
        TIMER.setRemoveOnCancelPolicy(true);
        TIMER.setKeepAliveTime(15L, TimeUnit.SECONDS);
        TIMER.allowCoreThreadTimeOut(true);
    }

    private RaceProbe() {
    }

    public static void start(
            Network network,
            CancellationSignal signal,
            WarmHttpsProbe.Callback callback
    ) {
        new Attempt(network, signal, callback).start();
    }

    private static final class Attempt {
        final Network network;
        final CancellationSignal outer;
        final WarmHttpsProbe.Callback result;
        final CancellationSignal[] dns = {
                new CancellationSignal(),
                new CancellationSignal()
        };
        final CancellationSignal[] https = {
                new CancellationSignal(),
                new CancellationSignal()
        };
        /**
         * Claimed once, by finish or by outer cancellation; after that, resolve and resolved
         * return early.
         */
        final AtomicBoolean done = new AtomicBoolean();
        /**
         * Counts failures across both slots; the second one ends the attempt.
         */
        final AtomicInteger failed = new AtomicInteger();
        /**
         * Volatile because start assigns these on the caller's thread, while close may read them
         * on a timer, DNS or probe thread.
         */
        volatile ScheduledFuture<?> timeout;
        volatile ScheduledFuture<?> backup;

        Attempt(
                Network network,
                CancellationSignal signal,
                WarmHttpsProbe.Callback callback
        ) {
            this.network = network;
            this.outer = signal;
            this.result = callback;
        }

        void close() {
            if (timeout != null) {
                timeout.cancel(false);
            }
            if (backup != null) {
                backup.cancel(false);
            }
            for (CancellationSignal signal : dns) {
                signal.cancel();
            }
            for (CancellationSignal signal : https) {
                signal.cancel();
            }
        }

        void start() {
            // Cancellation by the caller closes the attempt without calling result, so no outcome
            // is reported.
            outer.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                @Override
                public void onCancel() {
                    if (done.compareAndSet(false, true)) {
                        close();
                    }
                }
            });
            // The signal can be cancelled before returning from setOnCancelListener.
            if (done.get()) {
                return;
            }

            // The deadline reports latency -1 with an IOException, unless the attempt has already
            // finished.
            timeout = TIMER.schedule(new Runnable() {
                @Override
                public void run() {
                    finish(-1L, new IOException("VPN probe deadline elapsed"));
                }
            }, 6_000L, TimeUnit.MILLISECONDS);
            // Skipped if the attempt is done by then, and dropped by close if it finishes first.
            backup = TIMER.schedule(new Runnable() {
                @Override
                public void run() {
                    resolve(1, "cp.cloudflare.com");
                }
            }, 250L, TimeUnit.MILLISECONDS);
            resolve(0, "www.gstatic.com");
        }

        void resolve(final int index, final String host) {
            if (done.get()) {
                return;
            }
            // Example: with a null network, the first slot fails at once and the backup fails at
            // 250 ms, so the attempt ends well before the deadline.
            if (network == null) {
                failure();
                return;
            }
            try {
                // DnsResolver exists from API 29; older releases run Network.getAllByName on the
                // DNS pool, where any exception counts as a failure.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Modern.resolve(this, index, host);
                } else {
                    DNS.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                resolved(index, host, Arrays.asList(network.getAllByName(host)));
                            } catch (Exception ex) {
                                failure();
                            }
                        }
                    });
                }
            } catch (RuntimeException ex) {
                failure();
            }
        }

        void resolved(int index, String host, List<InetAddress> addresses) {
            if (done.get()) {
                return;
            }
            // The slot's https signal lets close stop this probe when the other slot wins or the
            // deadline passes.
            WarmHttpsProbe.start(
                    network,
                    host,
                    addresses,
                    https[index],
                    new WarmHttpsProbe.Callback() {
                        @Override
                        public void success(long elapsedMillis) {
                            finish(elapsedMillis, null);
                        }

                        @Override
                        public void failure(Throwable error) {
                            Attempt.this.failure();
                        }
                    }
            );
        }

        void failure() {
            // Example: one slot's probe fails (count 1, no effect), then the other slot's DNS
            // fails (count 2), so finish reports the combined failure.
            if (failed.incrementAndGet() >= 2) {
                finish(-1L, new IOException("VPN HTTPS probes failed"));
            }
        }

        void finish(long latency, Throwable error) {
            // Only the first finish continues, and it closes before delivering, so the caller gets
            // at most one result and the other slot's work and both timers are cancelled.
            if (!done.compareAndSet(false, true)) {
                return;
            }
            close();
            // Covers a caller cancellation that arrives after done was claimed here.
            if (outer.isCanceled()) {
                return;
            }
            if (error == null) {
                result.success(latency);
            } else {
                result.failure(error);
            }
        }
    }

    private static final class Modern {
        static void resolve(final Attempt attempt, final int index, final String host) {
            // FLAG_EMPTY sets no query flags; answers run on the DNS pool, and dns[index] lets
            // close cancel the query.
            DnsResolver.getInstance().query(
                    attempt.network,
                    host,
                    DnsResolver.FLAG_EMPTY,
                    DNS,
                    attempt.dns[index],
                    new DnsResolver.Callback<java.util.List<InetAddress>>() {
                        @Override
                        public void onAnswer(java.util.List<InetAddress> answer, int rcode) {
                            // A nonzero DNS response code, a null answer or an empty list each
                            // count as a failure.
                            if (rcode != 0 || answer == null || answer.isEmpty()) {
                                attempt.failure();
                            } else {
                                attempt.resolved(index, host, answer);
                            }
                        }

                        @Override
                        public void onError(DnsResolver.DnsException exception) {
                            attempt.failure();
                        }
                    }
            );
        }

    }
}
