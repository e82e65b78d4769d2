// Stand-in for the maker's shared library (not available): a geometric transform, here a translation.
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class TransformInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Vector3d d_offset;

    public TransformInfo(Vector3d offset) {
        d_offset = new Vector3d(offset);
    }

    /** Moves p in place. */
    public void transform(Point3d p) {
        p.add(d_offset);
    }
}
