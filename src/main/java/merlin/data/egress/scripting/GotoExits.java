/*
 * Acts as its own destination: the exits property names chosen doors, and an empty set means any
 * exit. getExits narrows the model's exits to enabled doors that match. getUnreachable searches
 * breadth-first from a room or door through enabled parts, honoring one-way doors. It returns null
 * once it meets an exit door, or else a factory for an error.
 */
package merlin.data.egress.scripting;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.property.DisplayProp;
import merlin.util.MerlinUtil;

import thunderheadeng.util.IdentityHashSet;

/** The action of leaving the building by one of the exits named, or by any exit when none is named. */
public class GotoExits extends NamedMerlinObj implements IDestinationAction, IDestination {
  private static final long serialVersionUID = 1L;

  public static final DisplayProp<Collection<IEgressConnector>> PROP_EXITS = new DisplayProp<>("exits", Set.of(), Intl.intl("Exits"));

  public GotoExits(String name) {
    super(name);
  }

  /**
   * The empty default set means any exit.
   */
  public boolean isGotoAny() {
    return get(PROP_EXITS).isEmpty();
  }

  @Override
  public IDestination getDestination() {
    return this;
  }

  /** The exits that occupants may leave by, in the model of md, enabled ones only. */
  public List<EgressDoor> getExits(MerlinData md) {
    Collection<IEgressConnector> named = get(PROP_EXITS);
    // Only EgressDoor exits count; other connectors among the model's exits are dropped.
    return md.getAllExits().stream().filter(e -> e instanceof EgressDoor d && d.isEnabled() && (isGotoAny() || named.contains(d)))
             .map(EgressDoor.class::cast).toList();
  }

  @Override
  public Collection<? extends IEgressComp> getExitComponents() {
    return getDomain() == null ? List.of() : getExits(getDomain());
  }

  /** Walks the enabled rooms and doors from from, through the doors in the ways they may be passed. */
  @Override
  public IUnreachable getUnreachable(IEgressComp from) {
    // Uses the model of from if it has one, else this action's own, so a source outside a model
    // can still be checked.
    MerlinData md = from instanceof AMerlinObj o && o.getDomain() != null ? o.getDomain() : getDomain();
    if (md != null) {
      List<EgressDoor> exits = getExits(md);
      List<EgressDoor> doors = md.floors.flatten(EgressDoor.class, EgressDoor::isEnabled);
      Set<Object> seen = new IdentityHashSet<>();
      Deque<Object> todo = new ArrayDeque<>(List.of(from));
      while (!todo.isEmpty()) {
        Object at = todo.poll();
        // The identity set visits each room or door once, so loops of two-way doors still end the
        // search.
        if (!seen.add(at)) {
          continue;
        }
        if (at instanceof EgressDoor door) {
          if (exits.contains(door)) {
            return null;
          }
          // A door leads on to room2, and back to room1 only when two-way; a null room2, which
          // leads out of the building, adds nothing.
          for (EgressRoom r : new EgressRoom[] { door.getRoom2(), door.get(EgressDoor.PROP_ONE_WAY) ? null : door.getRoom1() }) {
            if (r != null && r.isEnabled()) {
              todo.add(r);
            }
          }
        } else {
          for (EgressDoor door : doors) {
            // From a room, the search follows any door that starts there, and a door that ends
            // there only if it is two-way; && binds before ||.
            if (door.getRoom1() == at || door.getRoom2() == at && !door.get(EgressDoor.PROP_ONE_WAY)) {
              todo.add(door);
            }
          }
        }
      }
    }
    // Reached when no exit was met or no model was found; the error is built later, for whichever
    // source is given.
    return source -> new SimError(SimError.Level.MODERATE,
                                  String.format(Intl.intl("%s cannot reach an exit of \"%s\"."), MerlinUtil.getName(source), getName()),
                                  Intl.intl("Connect its room to an exit by doors, or move it."), source);
  }
}
