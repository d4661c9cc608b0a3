package app.serial;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScopeKt;

/** Suspend calls for Java callers. */
public final class SuspendUtils {
    private SuspendUtils() {
    }

    /**
     * Runs block in a new coroutine scope (coroutineScope) and returns its result, or
     * COROUTINE_SUSPENDED while it and the coroutines it launched are still running.
     */
    public static Object runSuspending(Function2 block, Continuation completion) {
        return CoroutineScopeKt.coroutineScope(block, completion);
    }
}
