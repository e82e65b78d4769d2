// Stand-in for the maker's shared library (not available): the elements of a collection that have a type.
package thunderheadeng.util;

import java.util.Collection;

public interface IFilteredCollection<T> extends Collection<T> {
    /** Whether no element was left out. */
    boolean isExclusive();
}
