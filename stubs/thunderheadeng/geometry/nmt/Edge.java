// Stand-in for the maker's shared library (not available): an edge of a Model and the faces that meet at it.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

public class Edge {
    public final Point3d a;
    public final Point3d b;
    /** The ids of the groups that the edge belongs to. */
    public final int[] groups;
    public final List<Face> faces;

    Edge(Point3d a, Point3d b, int[] groups, List<Face> faces) {
        this.a = a;
        this.b = b;
        this.groups = groups;
        this.faces = new ArrayList<>(faces);
    }
}
