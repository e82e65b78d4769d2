package merlin.data.egress.geom;

import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

/** An area that occupants can stand in. */
public interface IEgressOccupiable extends IEgressComp, IDisplayableGeomSrc {
  /** The group of the faces and edges of the area's model. */
  int MODEL_GROUP = 0;

  boolean isEnabled();

  boolean getOccupantsAllowed();

  /** The area's boundary, a closed polygon at one level. */
  Point3d[] getOutline();

  /** The area as a model: its floor, one face, with the edges of its boundary. */
  default Model getModel() {
    Model model = new Model();
    Point3d[] outline = getOutline();
    int[] group = { MODEL_GROUP };
    model.addPolygonFace(Util3D.simplePolygonPlane(List.of(outline), false), new Point3d[][] { outline }, group,
                         Collections.nCopies(outline.length, group), List.of(this));
    return model;
  }

  @Override
  default AABox getBoundingBox(AABox out) {
    AABox box = new AABox();
    for (Point3d p : getOutline()) {
      box.add(p);
    }
    return out.set(box);
  }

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
