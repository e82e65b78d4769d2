// Stand-in for the maker's shared library (not available): an axis-aligned bounding box.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

/** Empty until a point is added. */
public class AABox implements Serializable {
    private static final long serialVersionUID = 1L;
    public final Point3d min = new Point3d(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    public final Point3d max = new Point3d(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

    public AABox() {
    }

    public AABox(Point3d a, Point3d b) {
        add(a);
        add(b);
    }

    public boolean isEmpty() {
        return min.x > max.x;
    }

    /** Grows the box to hold p. */
    public AABox add(Point3d p) {
        min.set(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
        max.set(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
        return this;
    }

    public AABox set(AABox b) {
        min.set(b.min);
        max.set(b.max);
        return this;
    }

    /** Extent along x. */
    public double getWidth() {
        return max.x - min.x;
    }

    /** Extent along y. */
    public double getDepth() {
        return max.y - min.y;
    }

    public boolean contains(Point3d p, double tol) {
        return p.x >= min.x - tol && p.x <= max.x + tol && p.y >= min.y - tol && p.y <= max.y + tol
            && p.z >= min.z - tol && p.z <= max.z + tol;
    }

    public boolean contains(AABox b, double tol) {
        return contains(b.min, tol) && contains(b.max, tol);
    }

    public boolean intersects(AABox b, double tol) {
        return b.min.x <= max.x + tol && b.max.x >= min.x - tol && b.min.y <= max.y + tol && b.max.y >= min.y - tol
            && b.min.z <= max.z + tol && b.max.z >= min.z - tol;
    }

    /** The six sides, bottom, top, then the four walls, each as four corners in order. */
    public Point3d[][] getFaces() {
        Point3d[] c = new Point3d[8];
        for (int i = 0; i < 8; i++) {
            c[i] = new Point3d((i & 1) == 0 ? min.x : max.x, (i & 2) == 0 ? min.y : max.y, (i & 4) == 0 ? min.z : max.z);
        }
        return new Point3d[][] {
            { c[0], c[2], c[3], c[1] }, { c[4], c[5], c[7], c[6] },
            { c[0], c[1], c[5], c[4] }, { c[1], c[3], c[7], c[5] },
            { c[3], c[2], c[6], c[7] }, { c[2], c[0], c[4], c[6] } };
    }
}
