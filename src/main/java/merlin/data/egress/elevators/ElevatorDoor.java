package merlin.data.egress.elevators;

import java.io.Serializable;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.EgressRoom;

/** A door of an elevator's room: the rooms it joins, the second null for the outside, and its edge. */
public class ElevatorDoor implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String d_name;
  private final EgressRoom d_room1;
  private final EgressRoom d_room2;
  private final Point3d[] d_geom;

  public ElevatorDoor(String name, EgressRoom room1, EgressRoom room2, Point3d[] geom) {
    d_name = name;
    d_room1 = room1;
    d_room2 = room2;
    d_geom = geom;
  }

  public String getName() {
    return d_name;
  }

  public EgressRoom getRoom1() {
    return d_room1;
  }

  public EgressRoom getRoom2() {
    return d_room2;
  }

  public Point3d[] getDoorGeom() {
    return d_geom;
  }
}
