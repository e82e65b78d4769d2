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

import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;

/**
 * Edit > Delete on the test model: profiles Slow and Fast, 10 Fast occupants in groups Staff and
 * Visitors, rooms A, B and C.
 */
class DeleteTest {
  @TempDir
  File dir;

  @Test
  void replacesADeletedProfileThatOccupantsUseAndUndoes() throws Exception {
    MerlinData md = GuiTests.loadTestModel(dir);
    OccProfile slow = (OccProfile) md.profiles.getMembers().get(0);
    OccProfile fast = (OccProfile) md.profiles.getMembers().get(1);
    List<EgressAgent> occs = md.agents.flatten(EgressAgent.class);
    GuiTests.edt(() -> md.selection.set(List.of(fast)));
    GuiTests.fire(Delete.UI_HOOK);

    JDialog replace = GuiTests.dialog("Replace Referenced Objects");
    List<Object> offered = new ArrayList<>();
    GuiTests.edt(() -> {
      JComboBox<?> combo = GuiTests.find(replace, JComboBox.class).get(0);
      for (int i = 0; i < combo.getItemCount(); i++) {
        offered.add(combo.getItemAt(i));
      }
      combo.setSelectedItem(slow);
    });
    assertEquals(Arrays.asList(null, slow), offered);
    GuiTests.click(replace, "OK");
    GuiTests.click(GuiTests.dialog("Confirm Delete"), "Yes");
    assertEquals(List.of(slow), md.profiles.getMembers());
    occs.forEach(o -> assertSame(slow, o.getProfile().getProfParent()));

    GuiTests.fire(Undo.UI_HOOK_UNDO);
    GuiTests.edt(() -> {});
    assertEquals(List.of(slow, fast), md.profiles.getMembers());
    occs.forEach(o -> assertSame(fast, o.getProfile().getProfParent()));
  }

  @Test
  void deletesRoomsAndOccupantsWithTheGroupsTheyEmpty() throws Exception {
    MerlinData md = GuiTests.loadTestModel(dir);
    Composite<?> floor = (Composite<?>) md.floors.getMembers().get(0);
    List<Object> rooms = List.copyOf(floor.getMembers());
    Composite<?> staff = (Composite<?>) md.agents.getMembers().get(0);
    Composite<?> visitors = (Composite<?>) md.agents.getMembers().get(1);
    md.occNameGen.next();
    List<Object> sel = new ArrayList<>(visitors.getMembers());
    sel.addAll(List.of(rooms.get(1), staff));
    GuiTests.edt(() -> md.selection.set(sel));
    GuiTests.fire(Delete.UI_HOOK);
    GuiTests.click(GuiTests.dialog("Confirm Delete"), "Yes");
    assertEquals(List.of(rooms.get(0), rooms.get(2)), floor.getMembers());
    assertTrue(md.agents.getMembers().isEmpty(), "Visitors went with its occupants");
    assertEquals("Occ 1", md.occNameGen.next());

    GuiTests.fire(Undo.UI_HOOK_UNDO);
    GuiTests.edt(() -> {});
    assertEquals(rooms, floor.getMembers());
    assertEquals(List.of(staff, visitors), md.agents.getMembers());
    assertEquals(10, md.agents.getDeepMembers().size());
  }

  @Test
  void needsASelectionAndKeepsTheTopLevelGroups() throws Exception {
    MerlinData md = GuiTests.loadTestModel(dir);
    GuiTests.edt(() -> md.selection.clear());
    assertFalse(Delete.UI_HOOK.isEnabled());
    GuiTests.edt(() -> md.selection.set(List.of(md.profiles)));
    assertTrue(Delete.UI_HOOK.isEnabled());
    GuiTests.fire(Delete.UI_HOOK);
    GuiTests.click(GuiTests.dialog("Cannot Delete"), "Close");
    assertEquals(2, md.profiles.getMembers().size());
  }
}
