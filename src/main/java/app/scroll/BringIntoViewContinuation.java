/*
 * Carries the saved values of a suspended processRequests call and re-enters that call on resume.
 */
package app.scroll;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import geometry.Bounds;

/** Resume state of {@link BringIntoViewRequestManager}'s request processing. */
public final class BringIntoViewContinuation extends ContinuationImpl {
    public int I$0;
    public int I$1;
    public Object L$0;
    public Bounds L$1;
    public Object[] L$2;
    public int label;
    public final BringIntoViewRequestManager this$0;

    public BringIntoViewContinuation(BringIntoViewRequestManager $receiver, ContinuationImpl $completion) {
        super($completion);
        this.this$0 = $receiver;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // The resume result is kept in L$0, and the top bit of label is set before processRequests
        // is called again with a null first argument and this object.
        this.L$0 = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.processRequests(null, this);
    }
}
