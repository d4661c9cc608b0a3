package coroutine;

import kotlin.coroutines.Continuation;

/**
 * A suspend function's state-machine continuation ({@link kotlin.coroutines.jvm.internal.ContinuationImpl})
 * under the name its subclasses extend.
 */
public abstract class ContinuationImpl extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public ContinuationImpl(Continuation<Object> completion) {
        super(completion);
    }
}
