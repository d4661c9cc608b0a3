package H1;

import kotlin.jvm.functions.Function4;

/** A four-argument function whose body is named a; invoke calls it. */
public interface g_2 extends Function4<Object, Object, Object, Object, Object> {
    Object a(Object p1, Object p2, Object p3, Object p4);

    @Override
    default Object invoke(Object p1, Object p2, Object p3, Object p4) {
        return a(p1, p2, p3, p4);
    }
}
