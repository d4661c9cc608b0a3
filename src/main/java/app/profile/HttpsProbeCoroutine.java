package app.profile;

import android.net.Network;
import android.os.CancellationSignal;

import probe.ProbeSession;

import su.bravavo.android.probe.ProbeCallback;
import su.bravavo.android.probe.RaceProbe;

/**
 * Runs one race probe on the given network and suspends until ProbeCallback resumes the
 * continuation.
 */
public final class HttpsProbeCoroutine extends A1.j_2 implements H1.e_2 {
    public final String $host;
    public final Network $network;
    public final ProbeSession $session;
    public b2.r_2 L$0;
    public int label;

    public HttpsProbeCoroutine(Network network, String host, ProbeSession session, y1.d_2 completion) {
        super(2, completion);
        this.$network = network;
        this.$host = host;
        this.$session = session;
    }

    @Override
    public final y1.d_2 create(Object obj, y1.d_2 completion) {
        return new HttpsProbeCoroutine(this.$network, this.$host, this.$session, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((HttpsProbeCoroutine) create((S1.y_2) obj, (y1.d_2) obj2)).invokeSuspend(u1.D_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        z1.a_2 suspended = z1.a_2.COROUTINE_SUSPENDED;
        a.a_2.h0(obj);
        int state = this.label;
        Network network = this.$network;
        // Label 1 means the probe already delivered its result in obj; any other nonzero label is
        // a broken state.
        if (state != 0) {
            if (state != 1) {
                throw new IllegalStateException("Invalid HTTPS probe continuation");
            }
        } else {
            S1.h_2 continuation = new S1.h_2(1, x.D_2.i(this));
            continuation.o();
            CancellationSignal cancellationSignal = new CancellationSignal();
            // The same CancellationSignal goes to the continuation's handler and to
            // RaceProbe.start, which ties coroutine cancellation to the probe.
            continuation.q(new k0.x_2(2, cancellationSignal));
            ProbeCallback probeCallback = new ProbeCallback(continuation);
            // The label is set before start, so a callback that fires during start finds the state
            // machine already at step 1.
            this.label = 1;
            RaceProbe.start(network, cancellationSignal, probeCallback);
            // This may return COROUTINE_SUSPENDED. That value is passed up unchanged and parks the
            // coroutine until the callback fires.
            obj = continuation.n();
        }
        return obj;
    }
}
