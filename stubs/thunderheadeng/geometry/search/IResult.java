// Stand-in for the maker's shared library (not available): told of each object that a spatial search finds.
package thunderheadeng.geometry.search;

public interface IResult<T> {
    /** @param containment what the test gave for the object's bounds, ITest.INTERSECTS or ITest.CONTAINED */
    void found(T obj, int containment);
}
