// Stand-in for the maker's shared library (not available): 3D geometry helpers.
package thunderheadeng.geometry;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Util3D {
    /**
     * The plane of a simple polygon, its normal following the winding of the points; null when the
     * polygon has no area, or when checkPlanar is set and a point is off the plane.
     */
    public static Plane3d simplePolygonPlane(List<Point3d> pts, boolean checkPlanar) {
        Vector3d n = new Vector3d();
        Point3d c = new Point3d();
        for (int i = 0; i < pts.size(); i++) {
            Point3d a = pts.get(i), b = pts.get((i + 1) % pts.size());
            n.x += (a.y - b.y) * (a.z + b.z);
            n.y += (a.z - b.z) * (a.x + b.x);
            n.z += (a.x - b.x) * (a.y + b.y);
            c.add(a);
        }
        if (pts.isEmpty() || n.length() < 1e-12) {
            return null;
        }
        c.scale(1.0 / pts.size());
        Plane3d plane = new Plane3d(n, c);
        if (checkPlanar) {
            for (Point3d p : pts) {
                if (Math.abs(plane.distance(p)) > 1e-6) {
                    return null;
                }
            }
        }
        return plane;
    }
}
