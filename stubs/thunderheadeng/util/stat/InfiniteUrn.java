// Stand-in for the maker's shared library (not available): an urn that always gives one value.
package thunderheadeng.util.stat;

import java.util.Random;

public class InfiniteUrn<T> implements IUrn<T> {
    private static final long serialVersionUID = 1L;
    final T value;

    public InfiniteUrn(T value) {
        this.value = value;
    }

    @Override
    public T sample(Random rng) {
        return value;
    }

    @Override
    public String toString() {
        return "InfiniteUrn[" + value + "]";
    }
}
