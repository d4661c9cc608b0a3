package N1;

import kotlin.reflect.KFunction;

/** A bound reference to a view-model method (O0.o_2, W.e_2). */
public interface f_2 extends KFunction {
}
