/*
 * Builds a small model in field initializers and the constructor, then checks Dependencies against
 * it. referencing collects "source-name link-kind" for each reference to one target as the active
 * scenario shows it. replace takes a full dependency snapshot and swaps or removes references
 * through every dependent that supports replacement.
 */
package merlin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccGroupTypeObj.GroupCreationDataObj;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.property.DisplayProp;
import merlin.data.scenario.Scenario;

import thunderheadeng.util.Predicates;

/**
 * Rooms A and B joined by a door; an occupant in A whose profile is Fast, Slow in scenario "All
 * slow"; room B refers to Fast through a set-valued property, as tags do; a template counts Fast
 * members, and Slow restricts the door.
 */
class DependenciesTest {
  /**
   * A test-only property holding a set of objects, so room B can refer to a profile the way tags
   * do.
   */
  private static final DisplayProp<Set<IMerlinObj>> USES = new DisplayProp<>("uses", Set.of(), "Uses");
  private final MerlinData md = new MerlinData(false);
  private final FloorComposite floor = new FloorComposite("Floor");
  private final EgressRoom a = new EgressRoom("A", new Point3d[] { new Point3d() }, 0);
  private final EgressRoom b = new EgressRoom("B", new Point3d[] { new Point3d() }, 0);
  private final EgressDoor door = new EgressDoor("Door", false, a, b, null);
  private final OccProfile slow = new OccProfile("Slow");
  private final OccProfile fast = new OccProfile("Fast");
  private final EgressAgent occ = new EgressAgent("Occ", fast, new OccLocation(a, new Point3d()));
  private final Scenario allSlow = new Scenario("All slow", false);
  private final OccGroupTypeObj template = new OccGroupTypeObj("Pair");

  DependenciesTest() {
    md.floors.add(floor);
    List.of(a, b, door).forEach(floor::add);
    md.profiles.add(slow);
    md.profiles.add(fast);
    md.agents.add(occ);
    md.scenarios.add(allSlow);
    // Inside "All slow", Occ's parent is Slow, while the default scenario keeps Fast from the
    // constructor.
    allSlow.setCustomVal(occ, EgressAgent.PARENT_PROFILE, slow);
    b.set(USES, Set.of(fast));
    md.occGroupTypes.add(template);
    template.set(OccGroupTypeObj.PROP_PROFILE_DATA, Map.of(fast, new GroupCreationDataObj(fast)));
    // Slow lists the door as a restricted component and has an empty map.
    slow.set(OccProfile.PROP_RESTRICTED_COMPONENTS, new CompRestrictions(List.of(door), Map.of()));
  }

  private Set<String> referencing(IMerlinObj target) {
    Set<String> found = new HashSet<>();
    // All sources are scanned and the target is matched by identity; each hit adds the source's
    // name and the link kind.
    Dependencies.getObjReferences(md, MerlinDepSnapshot.ACTIVE_SCENARIO, Predicates.alwaysTrue(), t -> t == target,
        (src, link, t) -> found.add(MerlinUtil.getName(src) + " " + link));
    return found;
  }

  @Test
  void findsTheReferencesThatTheActiveScenarioShows() {
    // Fast is referenced by its containing group, by Occ's parent, by B's set and by the
    // template's key; Slow only by its group.
    assertEquals(Set.of("Profiles CONTAINED_BY", "Occ STRONG", "B STRONG", "Pair STRONG"), referencing(fast));
    assertEquals(Set.of("Profiles CONTAINED_BY"), referencing(slow));
    // Room A is referenced by its floor, by Occ's location and by the door it joins.
    assertEquals(Set.of("Floor CONTAINED_BY", "Occ STRONG", "Door STRONG"), referencing(a));
    md.scenarios.setActive(allSlow);
    // Under "All slow" the Occ reference moves from Fast to Slow, and the other references stay.
    assertEquals(Set.of("Profiles CONTAINED_BY", "B STRONG", "Pair STRONG"), referencing(fast));
    assertEquals(Set.of("Profiles CONTAINED_BY", "Occ STRONG"), referencing(slow));
  }

  private void replace(IMerlinObj oldRef, IMerlinObj newRef) {
    // Dependents that do not support replacement are left as they are.
    md.takeFullDependencySnapshot().getDependents(oldRef).stream().filter(dep -> dep.supportsReplacement())
        .forEach(dep -> dep.replaceDependency(md, oldRef, newRef));
  }

  @Test
  void switchesEveryKindOfReferenceInEveryScenario() {
    // Each kind of reference is switched: the parent profile, the set value and the map key.
    replace(fast, slow);
    assertSame(slow, occ.getProfile().getProfParent());
    assertEquals(Set.of(slow), b.get(USES));
    assertEquals(Set.of(slow), template.get(OccGroupTypeObj.PROP_PROFILE_DATA).keySet());
    // Replacing with null removes the door from Slow's restriction list.
    replace(door, null);
    assertEquals(List.of(), slow.get(OccProfile.PROP_RESTRICTED_COMPONENTS).getObjs(IMerlinObj.class));
    // Null clears Occ's parent in the default scenario and the custom value in "All slow", and it
    // empties B's set.
    replace(slow, null);
    assertNull(occ.getProfile().getProfParent());
    md.scenarios.setActive(allSlow);
    assertNull(occ.getProfile().getProfParent());
    assertEquals(Set.of(), b.get(USES));
  }
}
