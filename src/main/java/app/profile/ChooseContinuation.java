package app.profile;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Keeps loadCheckedConfig locals across suspension points.
 */
public final class ChooseContinuation extends ContinuationImpl {
    public Object L$0;
    public Object L$1;
    public Object L$2;
    public Object result;
    public int label;
    public final VpnStarter this$0;

    public ChooseContinuation(VpnStarter vpnStarter, ContinuationImpl completion) {
        super(completion);
        this.this$0 = vpnStarter;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit of label marks a resume; a result that did not suspend is returned
        // unchanged.
        this.label |= Integer.MIN_VALUE;
        Object started = this.this$0.loadCheckedConfig(null, null, this);
        if (started == kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED) {
            return started;
        }
        return started;
    }
}
