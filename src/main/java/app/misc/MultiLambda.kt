/*
 * Packs several unrelated one-argument callbacks into one class and picks the body by kind. Each
 * branch casts both the argument and the captured value to the types that branch expects, so a
 * kind paired with the wrong captured value fails with ClassCastException when invoked. Kind 4
 * returns the applied delta, kinds 5 and 6 return strings, the fallback returns a new wrapper, and
 * all other kinds return Unit.
 */
package app.misc

import android.os.CancellationSignal
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import kotlin.jvm.internal.Lambda

/** Merged single-argument lambdas: [kind] selects the body, [captured] holds the value it closes over. */
class MultiLambda(
    val kind: Int,
    val captured: Any?,
) : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(p: Any?): Any? = when (kind) {
        0 -> {
            val owner = p as F0.q_2
            val pending = owner.b
            // A pending value is passed to a() once and then cleared, so a second call does not
            // pass it again.
            if (pending != null) {
                owner.a(pending)
                owner.b = null
            }
            val tracker = captured as WeakReferenceTracker
            val references = tracker.references
            val size = references.g
            // Stays -1 when the owner is absent or the list is empty, and in that case nothing is
            // removed below.
            var index = -1
            if (size > 0) {
                val content = references.e
                var i = 0
                do {
                    if (content[i] == owner) {
                        index = i
                        break
                    }
                } while (++i < size)
            }
            val current = tracker.references
            if (index >= 0) {
                current.o(index)
            }
            // onEmpty runs only when l() reports true after the possible removal.
            if (current.l()) {
                tracker.onEmpty.invoke()
            }
            Unit
        }
        1 -> {
            val scope = p as Y.p_2
            (captured as C.z_2).invoke(scope, null)
            Unit
        }
        2 -> {
            (p as x0.h_2).h(z.A.c, z.z_2(ui.text.G_2.Cursor, (captured as z.m_2).a(), 2, true))
            Unit
        }
        3 -> {
            val matrix = (p as Y.B_2).a
            val node = captured as o0.p_2
            if (node.q()) {
                o0.S_2.f(node).f(node, matrix)
            }
            Unit
        }
        4 -> {
            // Clamps the step so the value stays within 0 and the limit. For value 8, limit 10 and
            // delta 5, the target of 13 exceeds 10, so delta becomes 2, the value is set to 10,
            // and 2 is returned.
            var delta = (p as Number).toFloat()
            val state = captured as v.p0_2
            val target = state.a.f() + delta
            val limitState = state.b
            val limit = limitState.f()
            val valueState = state.a
            if (target > limit) {
                delta = limitState.f() - valueState.f()
            } else if (target < 0.0f) {
                delta = -valueState.f()
            }
            valueState.g(valueState.f() + delta)
            delta
        }
        // Printing the collection itself as a placeholder avoids endless recursion when a
        // collection contains itself.
        5 -> if (p === captured) "(this Collection)" else p.toString()
        6 -> {
            val entry = p as Map.Entry<*, *>
            val self = captured
            val builder = StringBuilder()
            val key = entry.key
            // Keys and values that are the map itself are printed as a placeholder, so the map's
            // own text does not recurse.
            val withKey = builder.append(if (key === self) "(this Map)" else key.toString()).append('=')
            val value = entry.value
            withKey.append(if (value !== self) value.toString() else "(this Map)").toString()
        }
        7 -> {
            // Only a non-null throwable cancels the signal. A null argument does nothing.
            if (p as Throwable? != null) {
                (captured as CancellationSignal).cancel()
            }
            Unit
        }
        8 -> {
            val item = p as F0.i_2
            (captured as x.C_2).a(item)
            Unit
        }
        9 -> {
            (p as SemanticsPropertyReceiver).role = captured as Role
            Unit
        }
        else -> {
            // Calls the captured supplier, reads its packed field, and wraps that field in a new
            // instance.
            val packed = ((captured as () -> Any?).invoke() as X.c_2).a
            X.c_2(packed)
        }
    }
}
