// Stand-in for the maker's shared library (not available): a plane, the points p with normal . p + d = 0.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Plane3d implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Of unit length. */
    public final Vector3d normal;
    public final double d;

    public Plane3d(Vector3d normal, Point3d on) {
        this.normal = new Vector3d(normal);
        this.normal.normalize();
        d = -this.normal.dot(new Vector3d(on));
    }

    /** Signed distance of p, positive on the side the normal points to. */
    public double distance(Point3d p) {
        return normal.x * p.x + normal.y * p.y + normal.z * p.z + d;
    }
}
