// Stand-in for the maker's shared library (not available): the changes of one batch to objects of one type.
package thunderheadeng.util;

import java.util.Collection;
import java.util.Set;

public interface IEventRecord<T> {
    boolean hasAddedObjs();

    Collection<T> getAddedObjs();

    boolean hasRemovedObjs();

    Set<T> getRemovedObjs();

    /** Whether an object of the type changed the given key (a property, or a marker such as a reset). */
    boolean containsChange(Object key);
}
