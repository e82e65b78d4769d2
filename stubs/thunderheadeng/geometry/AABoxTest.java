// Stand-in for the maker's shared library (not available): a spatial search test against a box.
package thunderheadeng.geometry;

import thunderheadeng.geometry.search.ITest;

public class AABoxTest implements ITest {
    private final AABox d_box;
    private final double d_tol;

    public AABoxTest(AABox box, double tol) {
        d_box = box;
        d_tol = tol;
    }

    /** CONTAINED when the test's box holds bounds, INTERSECTS when they meet, else OUTSIDE. */
    @Override
    public int test(AABox bounds) {
        return d_box.contains(bounds, d_tol) ? CONTAINED : d_box.intersects(bounds, d_tol) ? INTERSECTS : OUTSIDE;
    }
}
