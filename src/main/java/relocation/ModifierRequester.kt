/*
 * Declares what a bring-into-view container must supply to the request logic: subclasses provide
 * the viewport size, the animation flag, the visibility test and the animation start. The queue is
 * a concrete field that all of them share.
 */
package relocation

import geometry.Bounds

/**
 * The scrolling container that shows bring-into-view requests: [z] is its viewport size (an IntSize
 * packed into a long), [v] its queue of pending requests, [A_2] whether its scroll animation is
 * running. E0 tells whether a rect is already as visible as a viewport of the given size allows; F0
 * starts the animation that works through the queue.
 */
abstract class ModifierRequester {
    abstract val z: Long

    @JvmField val v = RequestQueue()

    abstract val A_2: Boolean

    abstract fun E0(rect: Bounds, viewportSize: Long): Boolean

    abstract fun F0()
}

/** Pending bring-into-view requests ([a]); each queued rect lies inside the one before it. */
class RequestQueue {
    /**
     * The queue starts with a backing array of 16 null slots.
     */
    @JvmField val a = H.d_2<Any?>(arrayOfNulls(16))
}
