package H1;

import kotlin.jvm.functions.Function0;

/** A no-argument effect. */
public interface a_2 extends Function0<Object> {
}
