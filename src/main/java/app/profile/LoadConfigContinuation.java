/*
 * Suspension frame for VpnStarter.refreshSubscription: its Context, StoredConfig, flag and int
 * fields hold values across suspensions, and label records where the method stopped.
 */
package app.profile;

import android.content.Context;

import app.bravavo.StoredConfig;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class LoadConfigContinuation extends ContinuationImpl {
    public Context L$0;
    public StoredConfig L$1;
    public Object L$2;
    public boolean Z$0;
    public int I$0;
    public Object result;
    public int label;
    public final VpnStarter this$0;

    public LoadConfigContinuation(VpnStarter vpnStarter, ContinuationImpl completion) {
        super(completion);
        this.this$0 = vpnStarter;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit of label marks a resume; a result that did not suspend is returned
        // unchanged.
        this.label |= Integer.MIN_VALUE;
        // Re-enters refreshSubscription with null arguments and this frame, passing back whatever
        // it returns, suspended marker included.
        Object refreshed = this.this$0.refreshSubscription(null, null, this);
        if (refreshed == kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED) {
            return refreshed;
        }
        return refreshed;
    }
}
