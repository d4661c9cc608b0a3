package app.profile;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the resume state for loadSubscription.
 */
public final class SelectContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final VpnStarter this$0;

    public SelectContinuation(VpnStarter vpnStarter, ContinuationImpl completion) {
        super(completion);
        this.this$0 = vpnStarter;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit of label marks a resume; a result that did not suspend is returned
        // unchanged.
        this.label |= Integer.MIN_VALUE;
        Object subscription = this.this$0.loadSubscription(null, null, this);
        if (subscription == kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED) {
            return subscription;
        }
        return subscription;
    }
}
