// Stand-in for the maker's shared library (not available): a set that compares by identity and keeps the order of addition.
package thunderheadeng.util;

import java.util.Collection;

public class LinkedIdentityHashSet<E> extends IdentityHashSet<E> {
    private static final long serialVersionUID = 1L;

    public LinkedIdentityHashSet() {
        super(new LinkedIdentityHashMap<>());
    }

    public LinkedIdentityHashSet(Collection<? extends E> objs) {
        this();
        addAll(objs);
    }
}
