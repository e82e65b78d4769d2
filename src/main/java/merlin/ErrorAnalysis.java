/*
 * Holds an unmodifiable list of SimErrors and answers which errors concern a given object. The
 * list is either supplied or computed by analyze from the model. With tracking, each batch of
 * model events recomputes the list and swaps it in whole. The query methods filter that list by
 * each error's causeObjs.
 */
package merlin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.util.MerlinUtil;

/** The problems found in the model, looked up by object. */
public class ErrorAnalysis {
  /**
   * The list is replaced, never changed in place. volatile lets a reader on another thread see the
   * latest list.
   */
  private volatile List<SimError> d_errors;

  public ErrorAnalysis(Collection<? extends SimError> errors) {
    d_errors = List.copyOf(errors);
  }

  /**
   * Checks the model as the active scenario makes it.
   *
   * @param track whether to check it again after each change
   */
  public ErrorAnalysis(MerlinData md, boolean track) {
    d_errors = analyze(md);
    if (track) {
      md.getEvents().addObserver(events -> d_errors = analyze(md));
    }
  }

  private static List<SimError> analyze(MerlinData md) {
    List<SimError> errors = new ArrayList<>();
    // Lists every occupiable space on the floors. An occupant whose room is not among them counts
    // as having no room.
    List<IEgressOccupiable> rooms = md.floors.flatten(IEgressOccupiable.class);
    for (EgressAgent occ : MerlinUtil.getEnabledMembers(md, md.agents, EgressAgent.class, true)) {
      // getRoom is reached only when the occupant has a location, and p only when it has a room.
      IEgressOccupiable room = occ.getLocation() == null ? null : occ.getRoom();
      Point3d p = room == null ? null : occ.getLocation().point();
      // Only the first failing check adds an error, so each occupant gets at most one. The checks
      // run from the most severe: no room, then outside the room, then overlapping a wall.
      if (room == null || !rooms.contains(room) || !room.isEnabled()) {
        errors.add(new SimError(SimError.Level.CRITICAL, Intl.intl("The occupant is in no room, or its room is disabled."),
                                Intl.intl("Move the occupant to a room, or disable it."), occ));
      } else if (!room.holds(p.x, p.y, 0)) {
        errors.add(new SimError(SimError.Level.CRITICAL, Intl.intl("The occupant stands outside its room."),
                                Intl.intl("Move the occupant into the room."), occ));
      } else if (!room.holds(p.x, p.y, occ.getDiameter() / 2)) {
        errors.add(new SimError(SimError.Level.MODERATE, Intl.intl("The occupant overlaps a wall of its room."),
                                Intl.intl("Move the occupant away from the wall."), occ));
      }
    }
    // Only enabled doors are checked, and only their first room. A door with no second room passes
    // this check.
    for (EgressDoor door : md.floors.flatten(EgressDoor.class, EgressDoor::isEnabled)) {
      EgressRoom room1 = door.getRoom1();
      if (room1 == null || !rooms.contains(room1)) {
        errors.add(new SimError(SimError.Level.CRITICAL, Intl.intl("The door is on no room."),
                                Intl.intl("Delete the door or put it on the edge of a room."), door));
      }
    }
    return List.copyOf(errors);
  }

  /** Every problem found. */
  public Stream<SimError> streamDeepErrors(MerlinData md) {
    return d_errors.stream();
  }

  /** The errors of obj itself. */
  public List<SimError> getErrors(IMerlinObj obj) {
    return d_errors.stream().filter(e -> e.causeObjs.contains(obj)).toList();
  }

  /** The errors of obj and, for a group, of the objects in it. */
  public List<SimError> getCollapsedErrors(IMerlinObj obj) {
    // For a group, this collects every object below it plus the group itself; for any other
    // object, just the object. An error matches when any of its cause objects is in that list.
    List<Object> objs = obj instanceof Composite<?> c ? c.flatten(Object.class) : new ArrayList<>();
    objs.add(obj);
    return d_errors.stream().filter(e -> e.causeObjs.stream().anyMatch(objs::contains)).toList();
  }
}
