/*
 * Base class for dispatchers that act as continuation interceptors in a context. Subclasses supply
 * dispatch. interceptContinuation wraps each continuation so every resume goes through dispatch,
 * unless isDispatchNeeded returns false. Key is a ContextKey whose checker, CallbackFactory kind
 * 0, accepts only AbstractDispatcher instances, so get and minusKey match either that key or the
 * plain EmptyKey. limitedParallelism checks its argument and then wraps this dispatcher in a
 * LimitedDispatcher.
 */
package app.serial

import app.context.AbstractContextElement
import app.context.ContextElement
import app.context.ContinuationInterceptor
import app.context.CoroutineContext
import app.context.ElementKey
import app.context.EmptyContext
import app.context.EmptyKey
import app.parallel.LimitedDispatcher
import app.parallel.ParallelismChecks
import kotlin.coroutines.Continuation

abstract class AbstractDispatcher : AbstractContextElement(EmptyKey), ContinuationInterceptor {

    companion object {
        @JvmField
        val Key = ContextKey(EmptyKey, CallbackFactory(0))
    }

    abstract fun dispatch(context: CoroutineContext, block: Runnable)

    open fun dispatchYield(context: CoroutineContext, block: Runnable) = dispatch(context, block)

    /**
     * Only UnconfinedDispatcher resumes in place by default; every other subclass dispatches
     * unless it overrides this.
     */
    open fun isDispatchNeeded(context: CoroutineContext): Boolean = this !is UnconfinedDispatcher

    open fun limitedParallelism(parallelism: Int, name: String?): AbstractDispatcher {
        // The check runs before the wrapper is built, so a rejected parallelism never creates a
        // LimitedDispatcher.
        ParallelismChecks.checkParallelism(parallelism)
        return LimitedDispatcher(this, parallelism, name)
    }

    // A polymorphic key matches when it shares this element's key and its checker accepts this element.
    final override fun <E : ContextElement> get(key: kotlin.coroutines.CoroutineContext.Key<E>): E? {
        var element: ContextElement? = null
        if (key is ContextKey) {
            val ownKey = this.key
            // Example with Key: ownKey is EmptyKey, and Key.topKey is EmptyKey too, so the checker
            // runs and returns this dispatcher.
            if (ownKey === key || key.topKey === ownKey) {
                // The checker returns null when it rejects the element, and element then stays
                // null.
                val cast = key.checker.invoke(this) as ContextElement?
                if (cast != null) {
                    element = cast
                }
            }
        } else if (EmptyKey === key) {
            element = this
        }
        @Suppress("UNCHECKED_CAST")
        return element as E?
    }

    final override fun minusKey(key: kotlin.coroutines.CoroutineContext.Key<*>): CoroutineContext {
        if (key is ContextKey) {
            val ownKey = this.key
            // A dispatcher is a single element, so removing a matching key leaves EmptyContext.
            if ((ownKey === key || key.topKey === ownKey) && key.checker.invoke(this) as ContextElement? != null) {
                return EmptyContext
            }
        } else if (EmptyKey === key) {
            return EmptyContext
        }
        return this
    }

    /** Resumes [continuation] through [dispatch] when a dispatch is needed, else at once. */
    override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> = object : Continuation<T> {
        override val context: CoroutineContext = continuation.context

        override fun resumeWith(result: Result<T>) {
            // The result is captured in the Runnable, so it reaches the continuation on whatever
            // thread dispatch runs it.
            if (isDispatchNeeded(context)) dispatch(context, Runnable { continuation.resumeWith(result) }) else continuation.resumeWith(result)
        }
    }

    override fun toString(): String = "${javaClass.simpleName}@${DebugStrings.hexAddress(this)}"
}
