// Stand-in for the maker's shared library (not available): a weighted choice among values.
package thunderheadeng.util.stat;

import java.util.List;

public interface IUrn<T> extends IDistributedVal<T> {
    /** Adds each value the urn may give, once, to values. */
    void getUnique(List<T> values);
}
