// Stand-in for the maker's shared library (not available): a map that compares its keys by identity and keeps the order of insertion.
package thunderheadeng.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> {
    private final LinkedHashMap<Key, Map.Entry<K, V>> d_map = new LinkedHashMap<>();

    /** A key, equal only to itself. */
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

    @Override
    public V put(K key, V value) {
        Map.Entry<K, V> old = d_map.put(new Key(key), new SimpleEntry<>(key, value));
        return old == null ? null : old.getValue();
    }

    @Override
    public V get(Object key) {
        Map.Entry<K, V> e = d_map.get(new Key(key));
        return e == null ? null : e.getValue();
    }

    @Override
    public boolean containsKey(Object key) {
        return d_map.containsKey(new Key(key));
    }

    @Override
    public V remove(Object key) {
        Map.Entry<K, V> old = d_map.remove(new Key(key));
        return old == null ? null : old.getValue();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                return d_map.values().iterator();
            }

            @Override
            public int size() {
                return d_map.size();
            }
        };
    }
}
