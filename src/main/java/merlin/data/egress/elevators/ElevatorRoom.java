/*
 * Holds an elevator room's name, outline points and doors in fixed fields, set once by the
 * constructor and handed out as they are.
 */
package merlin.data.egress.elevators;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point3d;

/** A room of an elevator: its name, outline and doors. */
public class ElevatorRoom implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String d_name;
  private final Point3d[] d_model;
  private final List<ElevatorDoor> d_doors;

  public ElevatorRoom(String name, Point3d[] model, List<ElevatorDoor> doors) {
    d_name = name;
    // Keeps the caller's array itself, so later changes to those points show through getModel.
    d_model = model;
    d_doors = doors;
  }

  public String getName() {
    return d_name;
  }

  /** The room's outline. */
  public Point3d[] getModel() {
    return d_model;
  }

  public Iterable<ElevatorDoor> getElevatorDoors() {
    return d_doors;
  }
}
