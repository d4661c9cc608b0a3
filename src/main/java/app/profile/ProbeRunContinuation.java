/*
 * Suspension frame for ProbeSession.runProbes, holding a long, the session, a Network and an
 * Iterator between suspensions. invokeSuspend stores the resumed result, sets the sign bit of
 * label and re-enters runProbes with this frame.
 */
package app.profile;

import android.net.Network;

import java.util.Iterator;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import probe.ProbeSession;

public final class ProbeRunContinuation extends ContinuationImpl {
    public long J$0;
    public ProbeSession L$0;
    public Network L$1;
    public Iterator L$2;
    public Object result;
    public int label;
    public final ProbeSession this$0;

    public ProbeRunContinuation(ProbeSession session, ContinuationImpl completion) {
        super(completion);
        this.this$0 = session;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.runProbes(this);
    }
}
