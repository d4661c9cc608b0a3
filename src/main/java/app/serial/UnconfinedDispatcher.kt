package app.serial

import kotlin.coroutines.CoroutineContext

/** The dispatcher that never dispatches: resumed coroutines run on at once in the resuming thread. */
object UnconfinedDispatcher : AbstractDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        block.run()
    }

    override fun toString(): String = "Dispatchers.Unconfined"
}
