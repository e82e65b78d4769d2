// Stand-in for the maker's shared library (not available): a set that compares by identity and keeps the order of addition.
package thunderheadeng.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class LinkedIdentityHashSet<E> extends AbstractSet<E> {
    private final LinkedHashMap<Key, E> d_map = new LinkedHashMap<>();

    /** An element, equal only to itself. */
    private record Key(Object obj) {
        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.obj == obj;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(obj);
        }
    }

    public LinkedIdentityHashSet() {
    }

    public LinkedIdentityHashSet(Collection<? extends E> objs) {
        addAll(objs);
    }

    @Override
    public boolean add(E obj) {
        Key key = new Key(obj);
        if (d_map.containsKey(key)) return false;
        d_map.put(key, obj);
        return true;
    }

    @Override
    public boolean contains(Object obj) {
        return d_map.containsKey(new Key(obj));
    }

    @Override
    public boolean remove(Object obj) {
        Key key = new Key(obj);
        if (!d_map.containsKey(key)) return false;
        d_map.remove(key);
        return true;
    }

    @Override
    public Iterator<E> iterator() {
        return d_map.values().iterator();
    }

    @Override
    public int size() {
        return d_map.size();
    }
}
