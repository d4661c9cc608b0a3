/*
 * Suspend lambda that starts RaceProbe on the captured Network and suspends until the
 * ProbeCallback resumes a cancellable continuation wrapping this coroutine. Label 0 starts the
 * probe; label 1 is the resumed pass, which returns the value it was resumed with. Cancelling the
 * coroutine cancels the CancellationSignal handed to the probe.
 */
package app.profile;

import android.net.Network;
import android.os.CancellationSignal;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CancellableContinuationImpl;
import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;

import probe.ProbeSession;

import su.bravavo.android.probe.ProbeCallback;
import su.bravavo.android.probe.RaceProbe;

public final class HttpsProbeCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String $host;
    public final Network $network;
    public final ProbeSession $session;
    public OkHttpClient L$0;
    public int label;

    public HttpsProbeCoroutine(Network network, String host, ProbeSession session, Continuation completion) {
        super(2, completion);
        this.$network = network;
        this.$host = host;
        this.$session = session;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new HttpsProbeCoroutine(this.$network, this.$host, this.$session, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((HttpsProbeCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume is rethrown here, before the label is read.
        ResultKt.throwOnFailure(obj);
        int state = this.label;
        Network network = this.$network;
        if (state != 0) {
            if (state != 1) {
                throw new IllegalStateException("Invalid HTTPS probe continuation");
            }
        } else {
            // Intercepting makes the resume run through this coroutine's dispatcher rather than on
            // the thread that calls back.
            CancellableContinuationImpl<Object> continuation = new CancellableContinuationImpl<>(IntrinsicsKt.intercepted(this), 1);
            // Links the continuation to the parent job's cancellation before it is handed to the
            // callback.
            continuation.initCancellability();
            CancellationSignal cancellationSignal = new CancellationSignal();
            continuation.invokeOnCancellation(cause -> { cancellationSignal.cancel(); return Unit.INSTANCE; });
            ProbeCallback probeCallback = new ProbeCallback(continuation);
            // The label is set before the probe starts, so the resumed pass takes the label-1
            // branch.
            this.label = 1;
            RaceProbe.start(network, cancellationSignal, probeCallback);
            // getResult gives COROUTINE_SUSPENDED while the callback has not resumed, or the value
            // itself if it already has; either is returned as is.
            obj = continuation.getResult();
        }
        return obj;
    }
}
