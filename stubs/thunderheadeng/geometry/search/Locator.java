// Stand-in for the maker's shared library (not available): finds displayed objects by where they are.
package thunderheadeng.geometry.search;

import java.util.Collection;
import java.util.function.Supplier;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

/** Puts the test to the bounds of each object, one after the other. */
public class Locator {
    private final Supplier<? extends Collection<? extends IDisplayableGeomSrc>> d_objs;

    public Locator(Supplier<? extends Collection<? extends IDisplayableGeomSrc>> objs) {
        d_objs = objs;
    }

    /** Tells result of each object whose bounds the test finds at least minContainment. */
    public void find(ITest test, IResult<? super IDisplayableGeomSrc> result, int minContainment) {
        for (IDisplayableGeomSrc obj : d_objs.get()) {
            int c = test.test(obj.getBoundingBox(new AABox()));
            if (c >= minContainment && c > ITest.OUTSIDE) {
                result.found(obj, c);
            }
        }
    }
}
