/*
 * Supplies an iterator over source elements and a key for any element.
 */
package collections;

import java.util.Iterator;

public interface KeyedIterableSource {
    Object keyOf(Object element);

    Iterator sourceIterator();
}
