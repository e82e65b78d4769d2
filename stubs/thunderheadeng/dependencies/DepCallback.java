// Stand-in for the maker's shared library (not available): finds the references that one property of an object holds.
package thunderheadeng.dependencies;

/**
 * @param <D> the domain
 * @param <O> the object holding the property
 * @param <V> the property's value
 * @param <E> the type of the referenced objects
 */
public interface DepCallback<D, O, V, E> {
    /** Adds to out a dependency of src on each object that value refers to. */
    void addDependencies(O src, V value, DepList<D> out);
}
