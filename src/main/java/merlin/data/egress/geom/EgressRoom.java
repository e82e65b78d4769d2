package merlin.data.egress.geom;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.property.DisplayProp;

/** A room: a polygon on a floor. */
public class EgressRoom extends AEgressComp implements IEgressOccupiable {
  private static final long serialVersionUID = 1L;

  public static final DisplayProp<Boolean> PROP_OCCUPANTS_ALLOWED = new DisplayProp<>("occupantsAllowed", true, Intl.intl("Occupants allowed"));

  private final Point3d[] d_outline;

  /** @param zOffset how far the room stands above the outline given */
  public EgressRoom(String name, Point3d[] outline, double zOffset) {
    super(name);
    d_outline = new Point3d[outline.length];
    for (int i = 0; i < outline.length; i++) {
      d_outline[i] = new Point3d(outline[i].x, outline[i].y, outline[i].z + zOffset);
    }
  }

  @Override
  public boolean getOccupantsAllowed() {
    return get(PROP_OCCUPANTS_ALLOWED);
  }

  @Override
  public Point3d[] getOutline() {
    return d_outline;
  }
}
