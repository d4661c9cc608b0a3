/*
 * Items stay packed at the front of e in insertion order. Every insert or removal shifts the tail
 * with System.arraycopy, so its cost grows with the number of items after the index.
 */
package H

/**
 * A growable array of [g] items kept in [e] (the slots past [g] are null): b adds at the end, a
 * inserts at an index, n removes an item, o removes the item at an index, l tells whether it is
 * empty.
 */
class d_2<T>(@JvmField var e: Array<T?>) {
    @JvmField var g = 0

    fun b(element: T): Boolean {
        a(g, element)
        return true
    }

    fun a(index: Int, element: T) {
        // When full, the array grows to twice the count but at least 16; for example, 0 grows to
        // 16 and 16 to 32.
        if (g == e.size) e = e.copyOf(maxOf(2 * g, 16))
        System.arraycopy(e, index, e, index + 1, g - index)
        e[index] = element
        g++
    }

    fun n(element: T): Boolean {
        for (i in 0 until g) {
            // Kotlin == calls equals, and only the first match is removed.
            if (e[i] == element) {
                o(i)
                return true
            }
        }
        return false
    }

    @Suppress("UNCHECKED_CAST")
    fun o(index: Int): T {
        val item = e[index]
        System.arraycopy(e, index + 1, e, index, g - index - 1)
        // Clearing the freed slot keeps the array from holding a reference past g.
        e[--g] = null
        return item as T
    }

    fun l(): Boolean = g == 0
}
