package merlin.data.egress.agents;

import java.util.List;

import javax.vecmath.Point2d;

import merlin.Intl;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;

/** The outline of an occupant that is not a person on foot, such as a wheelchair or a bed. */
public class VehicleShape extends NamedMerlinObj {
  private static final long serialVersionUID = 1L;

  /** The kinds of shape an occupant may have. */
  public enum ShapeType {
    CYLINDER, POLYGON
  }

  /** The corners in meters, around the occupant's position, facing +x. */
  public static final DisplayProp<List<Point2d>> PROP_OUTLINE = new DisplayProp<>("outline",
      List.of(new Point2d(-0.6, -0.35), new Point2d(0.6, -0.35), new Point2d(0.6, 0.35), new Point2d(-0.6, 0.35)),
      Intl.intl("Outline"), Intl.intl("The corners of the shape, in meters, around the occupant's position, facing +x."));

  public VehicleShape(String name) {
    super(name);
  }
}
