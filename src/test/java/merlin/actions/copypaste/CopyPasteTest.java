/*
 * Exercises copy and paste by firing the Copy and Paste hooks on the loaded test model. The tests
 * check pasted names, offset placement, cutting of overlapped rooms, links to profiles and rooms,
 * and undo. The name generator and SubtractAction are also tested directly on hand-built data.
 * Each GUI test loads the model anew. The order annotation runs the Paste-enablement test before
 * all the others.
 */
package merlin.actions.copypaste;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import merlin.GuiTests;
import merlin.actions.SubtractAction;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;

/**
 * Edit > Copy and Edit > Paste on the test model: rooms A (0-10 x 0-8 m), B (10-16 x 0-8) and C
 * (30-35 x 0-5) on one floor; profiles Slow and Fast; Occ 0 to Occ 9, in A and B.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CopyPasteTest {
  @TempDir
  File dir;

  /**
   * Copy acts on the current selection, so the selection is set first. The empty task passed to
   * edt last means the method returns only after that call returns, and callers assert after it.
   */
  private static void copyPaste(MerlinData md, List<?> selection) throws Exception {
    GuiTests.edt(() -> md.selection.set(selection));
    GuiTests.fire(Copy.UI_HOOK);
    GuiTests.fire(Paste.UI_HOOK);
    GuiTests.edt(() -> {});
  }

  /**
   * Area by the shoelace formula: it sums x_i*y_(i+1) - x_(i+1)*y_i around the outline, with %
   * closing the last edge back to the first point. It halves the sum, and abs makes the result
   * independent of winding. Example: rect(0, 0, 10, 8, 0) gives terms 0, 80, 80 and 0, so 160 / 2
   * = 80.
   */
  private static double area(EgressRoom room) {
    double a = 0;
    Point3d[] o = room.getOutline();
    for (int i = 0; i < o.length; i++) {
      a += o[i].x * o[(i + 1) % o.length].y - o[(i + 1) % o.length].x * o[i].y;
    }
    return Math.abs(a / 2);
  }

  /**
   * Corners run counter-clockwise from (x0, y0) when x1 > x0 and y1 > y0. Outlines are compared as
   * arrays, so this order matters wherever rect is the expected value.
   */
  private static Point3d[] rect(double x0, double y0, double x1, double y1, double z) {
    return new Point3d[] { new Point3d(x0, y0, z), new Point3d(x1, y0, z), new Point3d(x1, y1, z), new Point3d(x0, y1, z) };
  }

  /**
   * Ordered first, so no other test of this class has fired Copy before it runs.
   */
  @Test
  @Order(1)
  void pasteIsDisabledUntilSomethingIsCopied() throws Exception {
    MerlinData md = GuiTests.loadTestModel(dir);
    GuiTests.edt(() -> md.selection.set(List.of(md.scenarios.getDefault())));
    assertFalse(Copy.UI_HOOK.isEnabled(), "scenarios are not copied");
    assertFalse(Paste.UI_HOOK.isEnabled());
    GuiTests.edt(() -> md.selection.set(List.of(md.profiles.getMembers().get(0))));
    assertTrue(Copy.UI_HOOK.isEnabled());
    GuiTests.fire(Copy.UI_HOOK);
    GuiTests.edt(() -> {});
    assertTrue(Paste.UI_HOOK.isEnabled());
  }

  @Test
  void pastesARoomOffWithANewNameCutOutOfTheRoomsItOverlapsAndUndoes() throws Exception {
    MerlinData md = GuiTests.loadTestModel(dir);
    FloorComposite floor = (FloorComposite) md.floors.getMembers().get(0);
    List<Object> rooms = List.copyOf(floor.getMembers());
    EgressRoom a = (EgressRoom) rooms.get(0), b = (EgressRoom) rooms.get(1);
    Point3d[] aOutline = a.getOutline();
    // Captured before the paste, so the same object can be checked after the paste and after the
    // undo.
    EgressAgent occ0 = md.agents.flatten(EgressAgent.class).get(0);
    copyPaste(md, List.of(a));

    assertEquals(4, floor.getMembers().size());
    EgressRoom pasted = (EgressRoom) floor.getMembers().get(3);
    assertEquals("A 1", pasted.getName());
    // The copy lands offset by (1, 1) m and keeps A's full 10 x 8 outline.
    assertEquals(List.of(rect(1, 1, 11, 9, 0)), List.of(pasted.getOutline()));
    // The copy covers x 1-10, y 1-8 of A, which is 9 x 7 = 63 of A's 80 square metres. It also
    // covers x 10-11, y 1-8 of B, which is 1 x 7 = 7 of B's 6 x 8 = 48. Each original loses
    // exactly that overlap.
    assertEquals(80 - 9 * 7, area(a), 1e-9);
    assertEquals(48 - 7, area(b), 1e-9);
    assertEquals(List.of(pasted), md.selection.getSelected(Object.class));
    // Occ 0 stands at (2, 2), which lies inside the pasted outline.
    assertSame(pasted, occ0.getRoom(), "Occ 0 stands where A was cut away");

    GuiTests.fire(Undo.UI_HOOK_UNDO);
    GuiTests.edt(() -> {});
    assertEquals(rooms, floor.getMembers());
    // Undo must bring back A's original outline array itself, not an equal copy.
    assertSame(aOutline, a.getOutline());
    assertSame(a, occ0.getRoom());
  }

  @Test
  void pastesOccupantsWithNewNamesAndTheirProfile() throws Exception {
    MerlinData md = GuiTests.loadTestModel(dir);
    List<EgressAgent> occs = md.agents.flatten(EgressAgent.class);
    EgressAgent occ0 = occs.get(0), occ7 = occs.get(7);
    copyPaste(md, List.of(occ0, occ7));

    // Only the two pasted occupants are direct EgressAgent members of agents; the originals are
    // reached through flatten. The names continue after Occ 0 to Occ 9.
    List<EgressAgent> pasted = md.agents.getMembers(EgressAgent.class);
    assertEquals(List.of("Occ 10", "Occ 11"), pasted.stream().map(EgressAgent::getName).toList());
    assertSame(occ0.getProfile().getProfParent(), pasted.get(0).getProfile().getProfParent());
    assertSame(occ7.getRoom(), pasted.get(1).getRoom());
    // The copy of Occ 0 is moved by the same (1, 1) offset as pasted rooms, from (2, 2) to (3, 3),
    // while the original stays put.
    assertEquals(new Point3d(3, 3, 0), pasted.get(0).getLocation().point());
    assertEquals(new Point3d(2, 2, 0), occ0.getLocation().point());
    // The deep count rises from 10 to 12, one for each occupant copied.
    assertEquals(12, md.agents.getDeepMembers().size());
  }

  @Test
  void pastesAProfileWithAUniqueNameAndItsOwnValues() throws Exception {
    MerlinData md = GuiTests.loadTestModel(dir);
    OccProfile fast = (OccProfile) md.profiles.getMembers().get(1);
    // Fast is copied twice. The second paste sees "Fast 1" already taken and takes the next free
    // number, 2.
    copyPaste(md, List.of(fast));
    copyPaste(md, List.of(fast));
    List<OccProfile> profiles = md.profiles.getMembers(OccProfile.class);
    assertEquals(List.of("Slow", "Fast", "Fast 1", "Fast 2"), profiles.stream().map(OccProfile::getName).toList());
    // Checked by identity: the pasted profile holds its own diameter value object, not the one
    // shared with Fast.
    assertNotSame(fast.get(OccProfile.PROP_DIAMETER), profiles.get(2).get(OccProfile.PROP_DIAMETER));
  }

  @Test
  void pastesABehaviorIntoTheBehaviorsWithANewNameAndUndoes() throws Exception {
    MerlinData md = GuiTests.loadTestModel(dir);
    Behavior leave = new Behavior("Leave");
    GuiTests.edt(() -> md.behaviors.add(leave));
    copyPaste(md, List.of(leave));
    assertEquals(List.of("Leave", "Leave 1"), md.behaviors.getMembers(Behavior.class).stream().map(Behavior::getName).toList());
    // Pasting a behavior leaves the two profiles of the test model as they were.
    assertEquals(2, md.profiles.getMembers().size());
    GuiTests.fire(Undo.UI_HOOK_UNDO);
    GuiTests.edt(() -> {});
    assertEquals(List.of(leave), md.behaviors.getMembers());
  }

  @Test
  void pastesNothingCopiedFromTheModelOpenedBefore() throws Exception {
    MerlinData md = GuiTests.loadTestModel(dir);
    GuiTests.edt(() -> md.selection.set(List.of(md.agents.flatten(EgressAgent.class).get(0))));
    GuiTests.fire(Copy.UI_HOOK);
    // Loading the model again replaces the model the copy came from, so Paste is disabled. Firing
    // it anyway must leave the original 10 occupants.
    GuiTests.loadTestModel(dir);
    assertFalse(Paste.UI_HOOK.isEnabled());
    GuiTests.fire(Paste.UI_HOOK);
    GuiTests.edt(() -> {});
    assertEquals(10, md.agents.getDeepMembers().size());
  }

  @Test
  void pastesAnOccupantSourceWithItsRoomOnceWhetherTheRoomIsCopiedOrNot() throws Exception {
    MerlinData md = GuiTests.loadTestModel(dir);
    Composite<?> floor = (Composite<?>) md.floors.getMembers().get(0);
    EgressRoom c = (EgressRoom) floor.getMembers().get(2);
    OccSourceObj src = new OccSourceObj("Source");
    src.set(OccSourceObj.PROP_COMPONENT, c);
    GuiTests.edt(() -> md.occSources.add(src));

    // The source alone is copied, yet its room C is pasted with it as "C 1", and the new source
    // points at that new room.
    copyPaste(md, List.of(src));
    OccSourceObj pasted = (OccSourceObj) md.occSources.getMembers().get(1);
    assertEquals("Source 1", pasted.getName());
    assertEquals(4, floor.getMembers().size());
    assertSame(floor.getMembers().get(3), pasted.getComponent());
    assertEquals("C 1", ((EgressRoom) pasted.getComponent()).getName());

    // When C is copied together with the source, only one new room is added (4 to 5 members), and
    // the new source points at it.
    copyPaste(md, List.of(src, c));
    assertEquals(5, floor.getMembers().size());
    assertSame(floor.getMembers().get(4), ((OccSourceObj) md.occSources.getMembers().get(2)).getComponent());
  }

  @Test
  void namesLoseTheirNumberAndTakeTheLowestFreeOne() {
    CopyPasteUtil.INameGenerator gen = CopyPasteUtil.DEFAULT_NAME_GEN;
    assertEquals("Office", gen.generate("Office", Set.of("Hall")));
    assertEquals("Office 1", gen.generate("Office", Set.of("Office")));
    // "Occ 3" loses its number to become "Occ". 1 is taken, so the lowest free number is 2, even
    // though "Occ 3" itself is in the set.
    assertEquals("Occ 2", gen.generate("Occ 3", Set.of("Occ 1", "Occ 3")));
  }

  @Test
  void subtractionCutsRoomsApartAndThroughHolesAndCleansCoveredOnes() {
    MerlinData md = new MerlinData(false);
    FloorComposite floor = new FloorComposite("Floor");
    md.floors.add(floor);
    EgressRoom big = new EgressRoom("Big", rect(0, 0, 10, 10, 0), 0);
    EgressRoom strip = new EgressRoom("Strip", rect(20, 0, 30, 2, 0), 0);
    EgressRoom small = new EgressRoom("Small", rect(4, 4, 5, 5, 0), 0);
    EgressRoom upstairs = new EgressRoom("Up", rect(0, 0, 10, 10, 3), 0);
    EgressDoor door = new EgressDoor("D", false, small, big, new Point3d[] { new Point3d(4, 4.2, 0), new Point3d(4, 4.8, 0) });
    List.of(big, strip, small, upstairs, door).forEach(floor::add);
    EgressRoom hole = new EgressRoom("Hole", rect(3, 3, 6, 6, 0), 0);
    EgressRoom cut = new EgressRoom("Cut", rect(24, -1, 26, 3, 0), 0);
    floor.add(hole);
    floor.add(cut);

    List<EgressRoom> toClean = new ArrayList<>();
    List<EgressRoom> parts = new ArrayList<>();
    // The cutters are Hole, a 3 x 3 square inside Big, and Cut, which crosses Strip's full height.
    // Small lies wholly under Hole, so it is passed to toClean. Each remaining piece of a cut room
    // goes to parts.
    SubtractAction.subtract(null, md, SubtractAction.SAME_LEVEL, toClean::add, (in, out) -> parts.add(out), List.of(hole, cut));
    EgressRoom.cleanup(md, toClean);

    // Cleaning up Small also takes away door D, which joined Small to Big.
    assertEquals(List.of(small), toClean);
    assertFalse(floor.getMembers().contains(door));
    // Up lies at z = 3, and SAME_LEVEL leaves it uncut even though its square matches Big's.
    assertEquals(100, area(upstairs), 1e-9);
    assertEquals(4, parts.size());
    // Big's two pieces come first and sum to 100 - 9 = 91. Strip splits into x 20-24 and x 26-30,
    // each 4 x 2 = 8. The second piece of Strip takes the name "Strip 1".
    assertEquals(100 - 9, parts.subList(0, 2).stream().mapToDouble(CopyPasteTest::area).sum(), 1e-9);
    assertEquals(List.of(8.0, 8.0), parts.subList(2, 4).stream().map(CopyPasteTest::area).toList());
    assertEquals(List.of("Strip", "Strip 1"), parts.subList(2, 4).stream().map(EgressRoom::getName).toList());
    // The cutters themselves keep their shape: Hole still measures 3 x 3 = 9.
    assertEquals(9, area(hole), 1e-9);
  }
}
