/*
 * A Java view of a scroll target. b follows the suspend calling convention: it takes the caller's
 * continuation and may return a suspension marker instead of a result.
 */
package p;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * A scrollable state: a() and d() tell whether it can scroll backward and forward, e() whether a
 * scroll is in progress, c(delta) consumes a raw delta and returns what it used, and b(priority,
 * block, continuation) runs a scroll block.
 */
public interface l0_2 {
    boolean a();

    boolean d();

    boolean e();

    float c(float delta);

    Object b(int mode, s0 block, ContinuationImpl continuation);
}
