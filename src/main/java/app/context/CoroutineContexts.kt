package app.context

/** A coroutine context. */
typealias CoroutineContext = kotlin.coroutines.CoroutineContext

/** An element of a coroutine context. */
typealias ContextElement = kotlin.coroutines.CoroutineContext.Element

/** The base of context elements, built with their key. */
typealias AbstractContextElement = kotlin.coroutines.AbstractCoroutineContextElement

/** The context element that intercepts continuations, such as a dispatcher. */
typealias ContinuationInterceptor = kotlin.coroutines.ContinuationInterceptor

/** The key of interceptors, under which dispatchers are found in a context. */
typealias ElementKey = kotlin.coroutines.CoroutineContext.Key<kotlin.coroutines.ContinuationInterceptor>

/** The context with no elements. */
typealias EmptyContext = kotlin.coroutines.EmptyCoroutineContext

/** The key of [ContinuationInterceptor]. */
val EmptyKey: ElementKey = kotlin.coroutines.ContinuationInterceptor
