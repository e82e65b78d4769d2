// Stand-in for the maker's shared library (not available): a set that compares its elements by identity.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public class IdentityHashSet<E> extends AbstractSet<E> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<E, Boolean> d_map;

    public IdentityHashSet() {
        this(new IdentityHashMap<>());
    }

    /** A set over map, which must compare its keys by identity. */
    protected IdentityHashSet(Map<E, Boolean> map) {
        d_map = map;
    }

    public IdentityHashSet(Collection<? extends E> objs) {
        this();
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
