package app.parallel

import app.serial.AbstractDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * Runs blocks on [dispatcher], at most [parallelism] at a time, in the order they came; [name]
 * names it in toString.
 */
class LimitedDispatcher(
    private val dispatcher: AbstractDispatcher,
    private val parallelism: Int,
    private val name: String?,
) : AbstractDispatcher() {
    private val queue = ArrayDeque<Runnable>()
    private var running = 0

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        synchronized(queue) {
            queue.addLast(block)
            if (running >= parallelism) return
            running++
        }
        dispatcher.dispatch(this, Worker())
    }

    /** Runs queued blocks until none is left; a failing block goes to the thread's handler. */
    private inner class Worker : Runnable {
        override fun run() {
            while (true) {
                val block = synchronized(queue) { queue.removeFirstOrNull() ?: run { running--; null } } ?: return
                try {
                    block.run()
                } catch (e: Throwable) {
                    Thread.currentThread().let { it.uncaughtExceptionHandler?.uncaughtException(it, e) }
                }
            }
        }
    }

    override fun toString(): String = name ?: "$dispatcher.limitedParallelism($parallelism)"
}
