package merlin.data.egress.elevators;

import merlin.data.NamedMerlinObj;

/** An elevator, made from rooms of the building; its discharge room keeps what they were. */
public class Elevator extends NamedMerlinObj {
  private static final long serialVersionUID = 1L;
  private final ElevatorRoom d_dischargeRoom;

  public Elevator(String name, ElevatorRoom dischargeRoom) {
    super(name);
    d_dischargeRoom = dischargeRoom;
  }

  /** The room where occupants leave the elevator. */
  public ElevatorRoom getDischargeRoom() {
    return d_dischargeRoom;
  }
}
