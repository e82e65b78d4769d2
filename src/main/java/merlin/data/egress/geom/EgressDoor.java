package merlin.data.egress.geom;

import javax.vecmath.Point3d;

/** A door across the edge of room1; to room2, or out of the building when room2 is null. */
public class EgressDoor extends AEgressComp {
  private static final long serialVersionUID = 1L;
  private final EgressRoom d_room1;
  private final EgressRoom d_room2;
  private final Point3d[] d_geom;

  public EgressDoor(String name, EgressRoom room1, EgressRoom room2, Point3d[] geom) {
    super(name);
    d_room1 = room1;
    d_room2 = room2;
    d_geom = geom;
  }
}
