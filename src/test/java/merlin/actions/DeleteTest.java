/*
 * Drives Edit > Delete through its menu hook and checks both the deletion and its undo. Each test
 * loads a fresh copy of the test model into the temporary folder and sets the selection on the
 * event thread. It then fires Delete.UI_HOOK and answers the dialogs that Delete raises: Replace
 * Referenced Objects, Confirm Delete or Cannot Delete. Finally it reads the model back. Three
 * tests then fire the undo hook and queue an empty event-thread task before checking that the
 * model is restored.
 */
package merlin.actions;

import merlin.GuiTests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.scenario.Scenario;
import merlin.data.tag.Tag;

/**
 * Edit > Delete on the test model: profiles Slow and Fast, 10 Fast occupants in groups Staff (in
 * room A) and Visitors (in room B), rooms A, B and C.
 */
class DeleteTest {
  @TempDir
  File dir;

  @Test
  void replacesADeletedProfileAndTagThatOccupantsUseAndUndoes() throws Exception {
    MerlinData md = GuiTests.loadTestModel(dir);
    // Member 0 is Slow and member 1 is Fast, and the replacement and undo checks below depend on
    // that order.
    OccProfile slow = (OccProfile) md.profiles.getMembers().get(0);
    OccProfile fast = (OccProfile) md.profiles.getMembers().get(1);
    Tag first = new Tag("First"), second = new Tag("Second");
    List<EgressAgent> occs = md.agents.flatten(EgressAgent.class);
    GuiTests.edt(() -> {
      md.tags.add(first);
      md.tags.add(second);
      // Only the first occupant carries First, so the dialog reports it as "used by 1". Second is
      // carried by no one, so it needs no replacement.
      occs.get(0).set(MerlinData.TAGS, Set.of(first));
      // Fast is used by every occupant and First by one, so Delete must ask for a replacement for
      // each before it confirms.
      md.selection.set(List.of(fast, first));
    });
    GuiTests.fire(Delete.UI_HOOK);

    JDialog replace = GuiTests.dialog("Replace Referenced Objects");
    List<List<Object>> offered = new ArrayList<>();
    GuiTests.edt(() -> {
      // The combos come in selection order, profile first and tag second, which is the order the
      // offered lists are compared in.
      for (JComboBox<?> combo : GuiTests.find(replace, JComboBox.class)) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < combo.getItemCount(); i++) {
          items.add(combo.getItemAt(i));
        }
        offered.add(items);
      }
      // Every occupant moves from Fast to Slow. Choosing null for the tag makes the occupant
      // simply lose First, which gives the empty set checked after the delete.
      GuiTests.find(replace, JComboBox.class).get(0).setSelectedItem(slow);
      GuiTests.find(replace, JComboBox.class).get(1).setSelectedItem(null);
    });
    // Each combo offers null first and then only the objects of the same kind that survive the
    // delete: Slow for the profile and Second for the tag.
    assertEquals(List.of(Arrays.asList(null, slow), Arrays.asList(null, second)), offered);
    GuiTests.after(replace, "Replace Tag 'First', used by 1, with:");
    GuiTests.click(replace, "OK");
    GuiTests.click(GuiTests.dialog("Confirm Delete"), "Yes");
    assertEquals(List.of(slow), md.profiles.getMembers());
    // Each occupant keeps its own profile, so the replaced profile shows up as that profile's
    // parent.
    occs.forEach(o -> assertSame(slow, o.getProfile().getProfParent()));
    assertEquals(Set.of(), occs.get(0).get(MerlinData.TAGS));

    GuiTests.fire(Undo.UI_HOOK_UNDO);
    // The empty task runs after the events queued by the undo, so the assertions see the restored
    // model.
    GuiTests.edt(() -> {});
    assertEquals(List.of(slow, fast), md.profiles.getMembers());
    occs.forEach(o -> assertSame(fast, o.getProfile().getProfParent()));
    assertEquals(Set.of(first), occs.get(0).get(MerlinData.TAGS));
  }

  @Test
  void deletesARoomWithItsOccupantsAndDoorsAndTheGroupsTheyEmpty() throws Exception {
    MerlinData md = GuiTests.loadTestModel(dir);
    @SuppressWarnings("unchecked")
    Composite<IMerlinObj> floor = (Composite<IMerlinObj>) md.floors.getMembers().get(0);
    // A copy is taken so that the indices still name the same rooms after the floor's members
    // change.
    List<IMerlinObj> rooms = List.copyOf(floor.getMembers());
    // The door joins room A to room B. Deleting B must take the door with it, which is why it
    // shows up as "Door (Door)".
    EgressDoor door = new EgressDoor("Door", false, (EgressRoom) rooms.get(0), (EgressRoom) rooms.get(1),
        new Point3d[] { new Point3d(10, 3, 0), new Point3d(10, 4, 0) });
    Composite<?> staff = (Composite<?>) md.agents.getMembers().get(0);
    Composite<?> visitors = (Composite<?>) md.agents.getMembers().get(1);
    // One name is taken before the delete. The later check expects "Occ 1", so deleting the
    // occupants must not give their names back to the generator.
    md.occNameGen.next();
    GuiTests.edt(() -> {
      floor.add(door);
      // Room B holds the Visitors. Deleting it removes them and leaves Visitors empty, so the
      // group is listed even though only Staff was selected.
      md.selection.set(List.of(rooms.get(1), staff));
    });
    GuiTests.fire(Delete.UI_HOOK);
    JDialog confirm = GuiTests.dialog("Confirm Delete");
    List<?> listed = GuiTests.onEdt(() -> {
      ListModel<?> names = GuiTests.find(confirm, JList.class).get(0).getModel();
      return IntStream.range(0, names.getSize()).mapToObj(names::getElementAt).toList();
    });
    // The comparison is done as a set because the order in which the confirm list shows objects is
    // not checked.
    assertEquals(Set.of("B (Room)", "Staff (Group)", "Door (Door)", "Visitors (Group)"), Set.copyOf(listed));
    GuiTests.click(confirm, "Yes");
    assertEquals(List.of(rooms.get(0), rooms.get(2)), floor.getMembers());
    assertTrue(md.agents.getMembers().isEmpty(), "Visitors went with its occupants");
    assertEquals("Occ 1", md.occNameGen.next());

    GuiTests.fire(Undo.UI_HOOK_UNDO);
    GuiTests.edt(() -> {});
    // Undo puts the door back at the end of the floor's members, where it was added.
    assertEquals(List.of(rooms.get(0), rooms.get(1), rooms.get(2), door), floor.getMembers());
    assertEquals(List.of(staff, visitors), md.agents.getMembers());
    assertEquals(10, md.agents.getDeepMembers().size());
  }

  @Test
  void undoMakesADeletedActiveScenarioActiveAgain() throws Exception {
    MerlinData md = GuiTests.loadTestModel(dir);
    // This takes the first scenario that is not the default.
    Scenario allSlow = md.scenarios.flatten(Scenario.class, s -> !s.isDefault()).get(0);
    GuiTests.edt(() -> {
      md.scenarios.setActive(allSlow);
      md.selection.set(List.of(allSlow));
    });
    GuiTests.fire(Delete.UI_HOOK);
    GuiTests.click(GuiTests.dialog("Confirm Delete"), "Yes");
    // Deleting the active scenario makes the default scenario the active one.
    assertSame(md.scenarios.getDefault(), md.scenarios.getActive());
    GuiTests.fire(Undo.UI_HOOK_UNDO);
    GuiTests.edt(() -> {});
    assertSame(allSlow, md.scenarios.getActive());
  }

  @Test
  void needsASelectionAndKeepsTheTopLevelGroups() throws Exception {
    MerlinData md = GuiTests.loadTestModel(dir);
    // With an empty selection the hook must be disabled.
    GuiTests.edt(() -> md.selection.clear());
    assertFalse(Delete.UI_HOOK.isEnabled());
    // Selecting the top-level profiles container enables the hook, but the delete is refused with
    // Cannot Delete and both profiles stay.
    GuiTests.edt(() -> md.selection.set(List.of(md.profiles)));
    assertTrue(Delete.UI_HOOK.isEnabled());
    GuiTests.fire(Delete.UI_HOOK);
    GuiTests.click(GuiTests.dialog("Cannot Delete"), "Close");
    assertEquals(2, md.profiles.getMembers().size());
  }
}
