/*
 * Maps each kind of model object to its EntryPoint through one fixed list, searched from the
 * front. Both lookups return the first entry whose type accepts the class or object, so the
 * specific types are listed before the catch-all Composite and IMerlinObj entries. Three entries
 * are anonymous subclasses that change the deletion rules: scenarios, vehicle shapes and groups.
 */
package merlin;

import java.util.List;

import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.scenario.Scenario;
import merlin.data.tag.Tag;

/** The entry point of each type of model object. */
public class EntryPointFactory {
  /**
   * Order matters here. Any entry placed after the Composite or IMerlinObj entry would never be
   * reached for a type those entries also accept.
   */
  private static final List<EntryPoint<?>> ENTRY_POINTS = List.of(
      new EntryPoint<Scenario>(Scenario.class, Intl.intl("Scenario"), md -> md.scenarios) {
        @Override
        public Exception getDeletionErr(MerlinData md, Scenario obj) {
          // This replaces the base rule rather than adding to it. A scenario is refused only for
          // being the default one, not for being a top-level group.
          return obj.isDefault() ? new Exception(Intl.intl("The default scenario cannot be deleted.")) : null;
        }

        @Override
        public void delete(MerlinData md, Scenario obj) {
          // The undo entry that restores the active scenario is inserted before the active
          // scenario is cleared, so undo can bring it back. Clearing it keeps the active scenario
          // from pointing at a removed one. The object is then taken out of its parent.
          if (md.scenarios.getActive() == obj) {
            Undo.insertUndoEntry_restoreActive(md);
            md.scenarios.setActive(null);
          }
          super.delete(md, obj);
        }
      },
      new EntryPoint<>(OccProfile.class, Intl.intl("Profile"), md -> md.profiles),
      new EntryPoint<>(Behavior.class, Intl.intl("Behavior"), md -> md.behaviors),
      new EntryPoint<>(OccGroupTypeObj.class, Intl.intl("Movement Group Template"), md -> md.occGroupTypes),
      new EntryPoint<>(OccGroupObj.class, Intl.intl("Movement Group"), md -> md.occGroups),
      new EntryPoint<VehicleShape>(VehicleShape.class, Intl.intl("Vehicle Shape"), md -> md.vehicleShapes) {
        @Override
        public Exception getDeletionErr(MerlinData md, VehicleShape obj) {
          // Counts every vehicle shape under md.vehicleShapes. Deletion is refused only when
          // exactly one is left: with two, either one may go, and the remaining one then cannot.
          return md.vehicleShapes.flatten(VehicleShape.class).size() == 1 ? new Exception(Intl.intl("The last vehicle shape cannot be deleted.")) : null;
        }
      },
      new EntryPoint<>(EgressAgent.class, Intl.intl("Occupant"), md -> md.agents),
      new EntryPoint<>(EgressRoom.class, Intl.intl("Room"), md -> md.floors),
      new EntryPoint<>(EgressDoor.class, Intl.intl("Door"), md -> md.floors),
      new EntryPoint<>(Elevator.class, Intl.intl("Elevator"), md -> md.floors),
      new EntryPoint<>(OccSourceObj.class, Intl.intl("Occupant Source"), md -> md.occSources),
      new EntryPoint<>(FloorComposite.class, Intl.intl("Floor"), md -> md.floors),
      new EntryPoint<>(Tag.class, Intl.intl("Tag"), md -> md.tags),
      // The groups that users make go when they are left empty.
      new EntryPoint<Composite<?>>(Composite.class, Intl.intl("Group"), md -> null) {
        @Override
        public boolean isAutoDeleteGroup(MerlinData md, Composite<?> obj) {
          // Groups directly under the model, such as md.agents, are never auto-deleted. Every
          // other group is auto-deleted. This entry's root is null, so getRootComposite gives null
          // for groups.
          return !md.getChildren().contains(obj);
        }
      },
      new EntryPoint<>(IMerlinObj.class, Intl.intl("Object"), md -> null));

  /** The entry point for objects of the type. */
  @SuppressWarnings("unchecked")
  public static <T> EntryPoint<T> get(Class<T> type) {
    // isForType uses isAssignableFrom, so a subclass of a listed type gets that type's entry. When
    // no entry accepts the class, orElseThrow throws NoSuchElementException.
    return (EntryPoint<T>) ENTRY_POINTS.stream().filter(ep -> ep.isForType(type)).findFirst().orElseThrow();
  }

  /** The entry point for obj's type; null for what is not a model object. */
  @SuppressWarnings("unchecked")
  public static <T> EntryPoint<T> get(T obj) {
    for (EntryPoint<?> ep : ENTRY_POINTS) {
      // isInstance is false for null, so a null obj falls through every entry and gets null.
      if (ep.isFor(obj)) {
        return (EntryPoint<T>) ep;
      }
    }
    return null;
  }
}
