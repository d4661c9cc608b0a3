/*
 * Resumption frame for BravaVoStore.load: invokeSuspend saves the result, sets the sign bit of
 * label, and calls load again with this frame as its continuation.
 */
package app.bravavo;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendCallContinuation extends ContinuationImpl {
    public int label;
    public Object result;
    public final BravaVoStore this$0;

    public SuspendCallContinuation(BravaVoStore configStore, Continuation continuation) {
        super(continuation);
        this.this$0 = configStore;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.load(null, this);
    }
}
