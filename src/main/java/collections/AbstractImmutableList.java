/*
 * List base whose size() comes from the subclass's computeSize(); remove(int) always throws
 * UnsupportedOperationException, and AbstractList rejects add and set by default.
 */
package collections;

import java.util.AbstractList;
import java.util.List;

public abstract class AbstractImmutableList extends AbstractList implements List, kotlin.jvm.internal.markers.KMutableList {
    public abstract int computeSize();

    public abstract Object getItem(int index);

    @Override
    public final Object remove(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int size() {
        return computeSize();
    }
}
