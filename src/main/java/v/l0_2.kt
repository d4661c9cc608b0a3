package v

/** Whether [state] can scroll backward (kind 1: offset above zero) or forward (kind 0: offset below its maximum). */
class l0_2(private val state: p0_2, private val kind: Int) : () -> Boolean {
    override fun invoke(): Boolean = if (kind == 1) state.a.f() > 0f else state.a.f() < state.b.f()
}
