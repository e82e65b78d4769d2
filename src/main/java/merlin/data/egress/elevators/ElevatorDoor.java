package merlin.data.egress.elevators;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;

/** A door of an elevator's room: a two-way door that the elevator keeps. */
public class ElevatorDoor extends EgressDoor {
  private static final long serialVersionUID = 1L;

  public ElevatorDoor(String name, EgressRoom room1, EgressRoom room2, Point3d[] geom) {
    super(name, false, room1, room2, geom);
  }
}
