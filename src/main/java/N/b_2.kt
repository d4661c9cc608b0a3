/*
 * Delegation forwards every ComposableLambda call to impl. impl stays public so that g_2 can reach
 * the runtime object and update its block.
 */
package N

import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * A composable lambda built from its key, block and tracked flag, in the argument order the
 * compiled classes pass them; every call goes to the runtime's own lambda in [impl].
 */
class b_2 private constructor(@JvmField val impl: ComposableLambda) : ComposableLambda by impl {
    constructor(key: Int, block: Any, tracked: Boolean) : this(composableLambdaInstance(key, tracked, block))
}
