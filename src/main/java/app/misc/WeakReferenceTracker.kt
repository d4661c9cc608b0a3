package app.misc

/**
 * The open connections of an input session ([references]); [onEmpty] runs when the last one has
 * been closed.
 */
class WeakReferenceTracker(val onEmpty: () -> Unit) {
    val references = H.d_2<Any?>(arrayOfNulls(16))
}
