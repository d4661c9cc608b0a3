/*
 * Steps an index through values once; len stays the full size, and calling next past the end
 * throws from the list.
 */
package iterators

import io.nekohasekai.libbox.StringIterator

/**
 * Passes a list of strings to the core, front to back.
 */
class StringListIterator(private val values: List<String>) : StringIterator {
    private var index = 0

    override fun len(): Int = values.size

    override fun hasNext(): Boolean = index < values.size

    override fun next(): String = values[index++]
}
