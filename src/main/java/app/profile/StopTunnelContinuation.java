/*
 * Suspension frame for BravaVoService.stopTunnel, keeping two flags, the service, a String and a
 * Mutex between suspensions. invokeSuspend saves the result, sets the sign bit of label and calls
 * stopTunnel again with null, two false flags and this frame.
 */
package app.profile;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import su.bravavo.android.vpn.BravaVoService;

public final class StopTunnelContinuation extends ContinuationImpl {
    public boolean Z$0;
    public boolean Z$1;
    public BravaVoService L$0;
    public String L$1;
    public kotlinx.coroutines.sync.Mutex L$2;
    public Object result;
    public int label;
    public final BravaVoService this$0;

    public StopTunnelContinuation(BravaVoService bravaVoService, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.this$0 = bravaVoService;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.stopTunnel(null, false, false, this);
    }
}
