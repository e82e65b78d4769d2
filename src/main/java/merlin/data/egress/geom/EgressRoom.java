package merlin.data.egress.geom;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.property.DisplayProp;

/** A room: a polygon on a floor. */
public class EgressRoom extends AEgressComp implements IEgressOccupiable {
  private static final long serialVersionUID = 1L;

  public static final DisplayProp<Boolean> PROP_OCCUPANTS_ALLOWED = new DisplayProp<>("occupantsAllowed", true, Intl.intl("Occupants allowed"));

  private final Point3d[] d_outline;

  public EgressRoom(String name, Point3d[] outline) {
    super(name);
    d_outline = outline;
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
