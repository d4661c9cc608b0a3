/*
 * Suspension frame for BravaVoService.startTunnel, keeping an object, a String and a Mutex between
 * suspensions. invokeSuspend saves the result, sets the sign bit of label and calls startTunnel
 * again with a null argument and this frame.
 */
package app.profile;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import su.bravavo.android.vpn.BravaVoService;

public final class StartTunnelContinuation extends ContinuationImpl {
    public Object L$0;
    public String L$1;
    public kotlinx.coroutines.sync.Mutex L$2;
    public Object result;
    public int label;
    public final BravaVoService this$0;

    public StartTunnelContinuation(BravaVoService bravaVoService, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.this$0 = bravaVoService;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.startTunnel(null, this);
    }
}
