// Stand-in for the maker's shared library (not available): an operation on three values.
package thunderheadeng.util;

public interface TriConsumer<A, B, C> {
    void accept(A a, B b, C c);
}
