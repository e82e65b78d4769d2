package merlin.data.egress.geom;

import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

import javax.vecmath.Point3d;

/** An area that occupants can stand in. */
public interface IEgressOccupiable {
  boolean isEnabled();

  boolean getOccupantsAllowed();

  /** The area's boundary, a closed polygon at one level. */
  Point3d[] getOutline();

  /** Whether a circle of the given radius around (x, y) lies wholly inside the area. */
  default boolean holds(double x, double y, double radius) {
    Point3d[] outline = getOutline();
    Path2D.Double shape = new Path2D.Double();
    shape.moveTo(outline[0].x, outline[0].y);
    for (int i = 0; i < outline.length; i++) {
      Point3d a = outline[i], b = outline[(i + 1) % outline.length];
      shape.lineTo(b.x, b.y);
      if (Line2D.ptSegDist(a.x, a.y, b.x, b.y, x, y) < radius) {
        return false;
      }
    }
    return shape.contains(x, y);
  }
}
