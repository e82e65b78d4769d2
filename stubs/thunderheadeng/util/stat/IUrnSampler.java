// Stand-in for the maker's shared library (not available): draws from an urn.
package thunderheadeng.util.stat;

public interface IUrnSampler<T> {
    T sampleNext();
}
