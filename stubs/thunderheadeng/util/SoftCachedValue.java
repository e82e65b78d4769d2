// Stand-in for the maker's shared library (not available): a value kept while memory allows.
package thunderheadeng.util;

import java.lang.ref.SoftReference;
import java.util.function.Supplier;

public class SoftCachedValue<T> {
    private SoftReference<T> d_ref = new SoftReference<>(null);

    /** The kept value, or a new one from factory when there is none (any more). */
    public T get(Supplier<T> factory) {
        T value = d_ref.get();
        if (value == null) {
            value = factory.get();
            d_ref = new SoftReference<>(value);
        }
        return value;
    }
}
