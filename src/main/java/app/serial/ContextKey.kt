package app.serial

import app.context.ElementKey

/**
 * For a given element, checker returns null when this key does not match it. A non-null result is
 * what the lookup yields.
 */
class ContextKey(baseKey: ElementKey, val checker: Function1<Any?, Any?>) : ElementKey {
    // Nested keys all resolve to the root key of their chain.
    val topKey: ElementKey = if (baseKey is ContextKey) baseKey.topKey else baseKey
}
