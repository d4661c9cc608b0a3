package p;

import kotlin.jvm.functions.Function2;

/** The block a scroll runs: a suspend function on the scroll scope. */
public interface s0 extends Function2<Object, Object, Object> {
}
