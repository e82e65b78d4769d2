// Stand-in for the maker's shared library (not available): the test that a spatial search puts to each object's bounds.
package thunderheadeng.geometry.search;

import thunderheadeng.geometry.AABox;

public interface ITest {
    int OUTSIDE = 0, INTERSECTS = 1, CONTAINED = 2;

    /** How bounds stand to what is searched for: OUTSIDE, INTERSECTS or CONTAINED. */
    int test(AABox bounds);
}
