// Stand-in for the maker's shared library (not available): a set that compares by identity and keeps the order of addition.
package thunderheadeng.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

public class LinkedIdentityHashSet<E> extends AbstractSet<E> {
    private final LinkedIdentityHashMap<E, Boolean> d_map = new LinkedIdentityHashMap<>();

    public LinkedIdentityHashSet() {
    }

    public LinkedIdentityHashSet(Collection<? extends E> objs) {
        addAll(objs);
    }

    @Override
    public boolean add(E obj) {
        return d_map.put(obj, Boolean.TRUE) == null;
    }

    @Override
    public boolean contains(Object obj) {
        return d_map.containsKey(obj);
    }

    @Override
    public boolean remove(Object obj) {
        return d_map.remove(obj) != null;
    }

    @Override
    public Iterator<E> iterator() {
        return d_map.keySet().iterator();
    }

    @Override
    public int size() {
        return d_map.size();
    }
}
