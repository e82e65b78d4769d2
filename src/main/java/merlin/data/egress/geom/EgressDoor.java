package merlin.data.egress.geom;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.property.DisplayProp;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A door across the edge of room1; to room2, or out of the building when room2 is null. */
public class EgressDoor extends AEgressComp implements IEgressConnector, IMerlinGeomSrc {
  private static final long serialVersionUID = 1L;

  /** Whether occupants pass only from room1 to room2. */
  public static final DisplayProp<Boolean> PROP_ONE_WAY = new DisplayProp<>("oneWay", false, Intl.intl("One way"));

  private EgressRoom d_room1;
  private EgressRoom d_room2;
  private final Point3d[] d_geom;

  public EgressDoor(String name, boolean oneWay, EgressRoom room1, EgressRoom room2, Point3d[] geom) {
    super(name);
    set(PROP_ONE_WAY, oneWay);
    d_room1 = room1;
    d_room2 = room2;
    d_geom = geom;
  }

  public EgressRoom getRoom1() {
    return d_room1;
  }

  public EgressRoom getRoom2() {
    return d_room2;
  }

  /** The door's edge: its two ends. */
  public Point3d[] getDoorGeom() {
    return d_geom;
  }

  @Override
  public void transform(TransformInfo xform) {
    for (Point3d p : d_geom) {
      xform.transform(p);
    }
  }
}
