// Stand-in for the maker's shared library (not available): the references between a domain's objects at one moment.
package thunderheadeng.dependencies;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DepSnapshot<D> {
    private final Map<Object, Set<Dependency<D, ?, ?, ?>>> d_byTarget = new IdentityHashMap<>();

    public void add(Dependency<D, ?, ?, ?> dep) {
        d_byTarget.computeIfAbsent(dep.target, t -> new LinkedHashSet<>()).add(dep);
    }

    /** Every reference to target, in the order they were added. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T> Set<Dependency<D, ? extends IDirectDependent<D>, ? super Object, ? super T>> getDependents(T target) {
        return (Set) d_byTarget.getOrDefault(target, Set.of());
    }
}
