/*
 * Suspension frame for ProfileConverter.fetch, holding only a result and a label between
 * suspensions.
 */
package app.profile;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResolveContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final ProfileConverter this$0;

    public ResolveContinuation(ProfileConverter profileConverter, ContinuationImpl completion) {
        super(completion);
        this.this$0 = profileConverter;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks this call as a resume before fetch is re-entered with null arguments
        // and this frame.
        this.label |= Integer.MIN_VALUE;
        Object converted = this.this$0.fetch(null, false, null, null, this);
        if (converted == kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED) {
            return converted;
        }
        // A result that did not suspend is returned unchanged.
        return converted;
    }
}
