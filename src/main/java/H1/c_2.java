package H1;

import kotlin.jvm.functions.Function1;

/** A one-argument callback. */
public interface c_2 extends Function1<Object, Object> {
}
