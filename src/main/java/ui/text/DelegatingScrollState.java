/*
 * Wraps a p.l0_2 delegate: a() and d() are answered from two derivedStateOf booleans computed from
 * a v.p0_2 state, while c, e and b go to the delegate unchanged.
 */
package ui.text;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class DelegatingScrollState implements p.l0_2 {
    public final androidx.compose.runtime.State backwardState;
    public final p.l0_2 delegate;
    public final androidx.compose.runtime.State forwardState;

    public DelegatingScrollState(p.l0_2 delegate, v.p0_2 state) {
        this.delegate = delegate;
        // derivedStateOf caches each result, so Compose readers of a() or d() are invalidated only
        // when that boolean changes; v.l0_2 gets 1 here and 0 for the forward value.
        this.backwardState = androidx.compose.runtime.SnapshotStateKt.derivedStateOf(new v.l0_2(state, 1));
        this.forwardState = androidx.compose.runtime.SnapshotStateKt.derivedStateOf(new v.l0_2(state, 0));
    }

    @Override
    public final boolean a() {
        return ((Boolean) this.backwardState.getValue()).booleanValue();
    }

    @Override
    public final boolean d() {
        return ((Boolean) this.forwardState.getValue()).booleanValue();
    }

    @Override
    public final boolean e() {
        return this.delegate.e();
    }

    @Override
    public final float c(float delta) {
        return this.delegate.c(delta);
    }

    @Override
    public final Object b(int mode, p.s0 block, ContinuationImpl continuation) {
        return this.delegate.b(mode, block, continuation);
    }
}
