// Stand-in for the maker's shared library (not available): a planar face of a Model.
package thunderheadeng.geometry.nmt;

import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;

public class Face {
    /** The ids of the groups that the face belongs to. */
    public final int[] groups;
    public final Plane3d plane;
    /** The outline, in order. */
    public final Point3d[] pts;
    /** What the face was given when added. */
    public final List<?> data;

    Face(Plane3d plane, Point3d[] pts, int[] groups, List<?> data) {
        this.plane = plane;
        this.pts = pts;
        this.groups = groups;
        this.data = data;
    }
}
