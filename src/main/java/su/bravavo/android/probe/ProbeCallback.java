/*
 * Bridges WarmHttpsProbe results into a suspended coroutine: success resumes it with the latency
 * as its value, and failure resumes it with the error wrapped by createFailure.
 */
package su.bravavo.android.probe;

import kotlinx.coroutines.CancellableContinuation;

import kotlin.ResultKt;

/** Resumes the continuation with the probe's latency or failure while it is still active. */
public final class ProbeCallback implements WarmHttpsProbe.Callback {
    private final CancellableContinuation continuation;

    public ProbeCallback(CancellableContinuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public void failure(Throwable error) {
        // A continuation that is cancelled or already resumed is left untouched.
        if (continuation.isActive()) {
            continuation.resumeWith(ResultKt.createFailure(error));
        }
    }

    @Override
    public void success(long latencyMs) {
        if (continuation.isActive()) {
            continuation.resumeWith(latencyMs);
        }

    }
}
