// Stand-in for the maker's shared library (not available): a model made of planar faces and their edges.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;

/**
 * Faces that each belong to groups, and edges. A face added is imprinted on the faces it crosses:
 * each is cut in two along the new face's plane, and the cut becomes an edge of both pieces that
 * belongs to the groups of the cut face and of the new one. Only the outer loop of a face is kept.
 */
public class Model implements Cloneable {
    private static final double TOL = 1e-9;
    private List<Face> d_faces = new ArrayList<>();
    private List<Edge> d_edges = new ArrayList<>();

    /**
     * @param edgeGroups the groups of each edge of the outer loop, in order
     * @param data what the face carries
     * @return false when the face has no plane or too few points
     */
    public boolean addPolygonFace(Plane3d plane, Point3d[][] loops, int[] faceGroups, List<int[]> edgeGroups, List<?> data) {
        Point3d[] outer = loops.length > 0 ? loops[0] : new Point3d[0];
        if (plane == null || outer.length < 3) {
            return false;
        }
        Face added = new Face(plane, outer, faceGroups, data);
        for (Face f : new ArrayList<>(d_faces)) {
            imprint(f, added);
        }
        d_faces.add(added);
        for (int i = 0; i < outer.length; i++) {
            d_edges.add(new Edge(outer[i], outer[(i + 1) % outer.length], edgeGroups.get(i % edgeGroups.size()), List.of(added)));
        }
        return true;
    }

    /** Cuts f along the plane of cutter where the cut meets cutter. */
    private void imprint(Face f, Face cutter) {
        Vector3d cross = new Vector3d();
        cross.cross(f.plane.normal, cutter.plane.normal);
        if (cross.length() < TOL) {
            return;
        }
        List<Point3d> hits = new ArrayList<>();
        for (int i = 0; i < f.pts.length; i++) {
            Point3d a = f.pts[i], b = f.pts[(i + 1) % f.pts.length];
            double da = cutter.plane.distance(a), db = cutter.plane.distance(b);
            if (da * db < 0) {
                Point3d p = new Point3d();
                p.interpolate(a, b, da / (da - db));
                hits.add(p);
            }
        }
        if (hits.size() < 2) {
            return;
        }
        hits.sort((p, q) -> Double.compare(new Vector3d(p).dot(cross), new Vector3d(q).dot(cross)));
        Point3d s = hits.get(0), e = hits.get(hits.size() - 1);
        if (!segmentMeetsFace(s, e, cutter)) {
            return;
        }
        Face above = clip(f, cutter, 1), below = clip(f, cutter, -1);
        if (above == null || below == null) {
            return;
        }
        int i = d_faces.indexOf(f);
        d_faces.set(i, above);
        d_faces.add(i + 1, below);
        for (Edge edge : d_edges) {
            if (edge.faces.remove(f)) {
                edge.faces.add(above);
                edge.faces.add(below);
            }
        }
        int[] groups = IntStream.concat(Arrays.stream(f.groups), Arrays.stream(cutter.groups)).distinct().toArray();
        d_edges.add(new Edge(s, e, groups, List.of(above, below)));
    }

    /** The part of f on one side of the cutter's plane; null when it has no area. */
    private static Face clip(Face f, Face cutter, int side) {
        List<Point3d> out = new ArrayList<>();
        for (int i = 0; i < f.pts.length; i++) {
            Point3d a = f.pts[i], b = f.pts[(i + 1) % f.pts.length];
            double da = side * cutter.plane.distance(a), db = side * cutter.plane.distance(b);
            if (da >= 0) {
                out.add(a);
            }
            if (da * db < 0) {
                Point3d p = new Point3d();
                p.interpolate(a, b, da / (da - db));
                out.add(p);
            }
        }
        Face piece = new Face(f.plane, out.toArray(new Point3d[0]), f.groups, f.data);
        return out.size() >= 3 && Math.abs(area2d(piece)) > TOL ? piece : null;
    }

    /** Whether the segment, lying in the face's plane, meets the face. */
    private static boolean segmentMeetsFace(Point3d s, Point3d e, Face face) {
        double[][] poly = project(face, face.pts);
        double[][] seg = project(face, new Point3d[] { s, e });
        if (inside(poly, seg[0][0], seg[0][1]) || inside(poly, seg[1][0], seg[1][1])) {
            return true;
        }
        for (int i = 0; i < poly.length; i++) {
            double[] a = poly[i], b = poly[(i + 1) % poly.length];
            if (java.awt.geom.Line2D.linesIntersect(a[0], a[1], b[0], b[1], seg[0][0], seg[0][1], seg[1][0], seg[1][1])) {
                return true;
            }
        }
        return false;
    }

    /** The axis that the face's plane is least steep to, which projection drops. */
    private static int dropAxis(Face f) {
        Vector3d n = f.plane.normal;
        return Math.abs(n.x) >= Math.abs(n.y) && Math.abs(n.x) >= Math.abs(n.z) ? 0 : Math.abs(n.y) >= Math.abs(n.z) ? 1 : 2;
    }

    private static double[][] project(Face f, Point3d[] pts) {
        int k = dropAxis(f);
        double[][] out = new double[pts.length][];
        for (int i = 0; i < pts.length; i++) {
            double[] c = { pts[i].x, pts[i].y, pts[i].z };
            out[i] = new double[] { c[(k + 1) % 3], c[(k + 2) % 3] };
        }
        return out;
    }

    private static double area2d(Face f) {
        double[][] p = project(f, f.pts);
        double a = 0;
        for (int i = 0; i < p.length; i++) {
            double[] u = p[i], v = p[(i + 1) % p.length];
            a += u[0] * v[1] - v[0] * u[1];
        }
        return a / 2;
    }

    private static boolean inside(double[][] poly, double x, double y) {
        boolean in = false;
        for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
            if ((poly[i][1] > y) != (poly[j][1] > y)
                && x < (poly[j][0] - poly[i][0]) * (y - poly[i][1]) / (poly[j][1] - poly[i][1]) + poly[i][0]) {
                in = !in;
            }
        }
        return in;
    }

    /** The edges that belong to the group. */
    public Iterable<Edge> getEdges(int group) {
        return d_edges.stream().filter(e -> NmtUtil.testGroups(e.groups, g -> g == group)).toList();
    }

    /** A point inside the face, away from its outline; null when none is found. */
    public Point3d findPointInFace(Face f) {
        double[][] p = project(f, f.pts);
        double vmin = Arrays.stream(p).mapToDouble(c -> c[1]).min().orElse(0);
        double vmax = Arrays.stream(p).mapToDouble(c -> c[1]).max().orElse(0);
        for (double frac : new double[] { 0.5, 0.25, 0.75 }) {
            double v = vmin + (vmax - vmin) * frac;
            List<Double> us = new ArrayList<>();
            for (int i = 0, j = p.length - 1; i < p.length; j = i++) {
                if ((p[i][1] > v) != (p[j][1] > v)) {
                    us.add(p[i][0] + (v - p[i][1]) * (p[j][0] - p[i][0]) / (p[j][1] - p[i][1]));
                }
            }
            us.sort(null);
            if (us.size() >= 2 && us.get(1) - us.get(0) > TOL) {
                return lift(f, (us.get(0) + us.get(1)) / 2, v);
            }
        }
        return null;
    }

    /** The point of the face's plane that projects to (u, v). */
    private static Point3d lift(Face f, double u, double v) {
        int k = dropAxis(f);
        Vector3d n = f.plane.normal;
        double[] nc = { n.x, n.y, n.z };
        double[] c = new double[3];
        c[(k + 1) % 3] = u;
        c[(k + 2) % 3] = v;
        c[k] = -(f.plane.d + nc[(k + 1) % 3] * u + nc[(k + 2) % 3] * v) / nc[k];
        return new Point3d(c[0], c[1], c[2]);
    }

    /** A copy whose faces and edges can change without changing this model's. */
    @Override
    public Model clone() {
        try {
            Model m = (Model) super.clone();
            Map<Face, Face> copies = new IdentityHashMap<>();
            m.d_faces = new ArrayList<>();
            for (Face f : d_faces) {
                Face c = new Face(f.plane, f.pts.clone(), f.groups.clone(), f.data);
                copies.put(f, c);
                m.d_faces.add(c);
            }
            m.d_edges = new ArrayList<>();
            for (Edge e : d_edges) {
                m.d_edges.add(new Edge(e.a, e.b, e.groups.clone(), e.faces.stream().map(copies::get).toList()));
            }
            return m;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
