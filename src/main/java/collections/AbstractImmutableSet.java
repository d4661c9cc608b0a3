/*
 * Set base whose size() always comes from the subclass's computeSize(); AbstractCollection rejects
 * add by default.
 */
package collections;

import java.util.AbstractSet;
import java.util.Set;

public abstract class AbstractImmutableSet extends AbstractSet implements Set, kotlin.jvm.internal.markers.KMutableSet {
    public abstract int computeSize();

    @Override
    public final int size() {
        return computeSize();
    }
}
