// Stand-in for the maker's shared library (not available): an urn that always gives one value.
package thunderheadeng.util.stat;

import java.util.List;
import java.util.Objects;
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
    public void getUnique(List<T> values) {
        values.add(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InfiniteUrn<?> u && Objects.equals(value, u.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return "InfiniteUrn[" + value + "]";
    }
}
