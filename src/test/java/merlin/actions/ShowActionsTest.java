/*
 * Tests the Show Customizing Scenarios and Show Tagged Objects hooks on a small tagged model
 * rebuilt before each test. The select helper sets the selection on the event thread. The fire
 * helper queues a hook so that the modal dialog it opens does not block the test thread. The
 * listed helper waits for the resulting object list dialog, reads the names and title, then
 * disposes it, so each test closes the list it opened.
 */
package merlin.actions;

import static merlin.GuiTests.find;
import static merlin.GuiTests.onEdt;
import static merlin.GuiTests.press;
import static merlin.GuiTests.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.GuiTests;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.scenario.Scenario;
import merlin.data.tag.Tag;
import merlin.gui.ShowObjectsDlg;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.dialogs.ShowTaggedObjsDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

/** Show Customizing Scenarios and Show Tagged Objects, run from their menu hooks on a loaded model. */
class ShowActionsTest {
  @TempDir
  File dir;
  /**
   * This holds the model loaded for the current test and is replaced by load before each one.
   */
  MerlinData md;

  @BeforeAll
  static void startApp() throws Exception {
    GuiTests.app();
    // Reading the static hook fields on the event thread makes their classes initialize there
    // rather than on the test thread.
    onEdt(() -> List.of(ShowTaggedObjects.UI_HOOK, ShowOverridingScenarios.UI_HOOK));
  }

  /**
   * Profile Fast tagged blue; Occ 0 tagged red, Occ 1 red and blue, Occ 2 none. Scenario "All slow"
   * customizes Occ 0 and Occ 1, "Wide" the profile, "Other" Occ 2 (tagging it green).
   */
  @BeforeEach
  void load() throws Exception {
    MerlinData m = new MerlinData(false);
    Tag red = new Tag("red"), blue = new Tag("blue"), green = new Tag("green");
    List.of(red, blue, green).forEach(m.tags::add);
    OccProfile slow = new OccProfile("Slow"), fast = new OccProfile("Fast");
    m.profiles.add(slow);
    m.profiles.add(fast);
    fast.set(MerlinData.TAGS, Set.of(blue));
    Composite<ICompElement> staff = new Composite<>("Staff");
    m.agents.add(staff);
    for (int i = 0; i < 3; i++) {
      staff.add(new EgressAgent("Occ " + i, fast, null));
    }
    List<EgressAgent> occs = m.agents.flatten(EgressAgent.class);
    occs.get(0).set(MerlinData.TAGS, Set.of(red));
    occs.get(1).set(MerlinData.TAGS, Set.of(red, blue));
    Scenario allSlow = new Scenario("All slow", false), wide = new Scenario("Wide", false), other = new Scenario("Other", false);
    List.of(allSlow, wide, other).forEach(m.scenarios::add);
    allSlow.setCustomVal(occs.get(0), EgressAgent.PARENT_PROFILE, slow);
    allSlow.setCustomVal(occs.get(1), EgressAgent.PARENT_PROFILE, slow);
    wide.setCustomVal(fast, OccProfile.PROP_DIAMETER, new ConstantCurve(new UnitDouble(0.6, SI.METER)));
    other.setCustomVal(occs.get(2), MerlinData.TAGS, Set.of(green));
    md = GuiTests.load(m, dir);
  }

  <T> T named(Collection<T> objs, String name) {
    // Objects are matched by toString; if none matches, orElseThrow ends the test with
    // NoSuchElementException.
    return objs.stream().filter(o -> o.toString().equals(name)).findFirst().orElseThrow();
  }

  void select(Object... objs) throws Exception {
    onEdt(() -> {
      md.selection.set(List.of(objs));
      return null;
    });
  }

  static void fire(Action hook) {
    // The main frame is used as the event source for the hook.
    SwingUtilities.invokeLater(() -> hook.actionPerformed(new ActionEvent(MerlinApp.getApp().getMainFrame(), 0, "")));
  }

  /** The names listed by the showing list dialog, with its title; the dialog is closed. */
  static List<String> listed(StringBuilder title) throws Exception {
    ShowObjectsDlg dlg = waitFor(ShowObjectsDlg.class);
    return onEdt(() -> {
      JList<?> list = find(dlg.getContentPane(), JList.class).get(0);
      List<String> names = new ArrayList<>();
      for (int i = 0; i < list.getModel().getSize(); i++) {
        names.add(list.getModel().getElementAt(i).toString());
      }
      title.append(dlg.getTitle());
      dlg.dispose();
      return names;
    });
  }

  @Test
  void customizingScenariosOfTheSelectionAreListed() throws Exception {
    select(named(md.agents.flatten(EgressAgent.class), "Occ 0"), named(md.profiles.getMembers(), "Fast"));
    fire(ShowOverridingScenarios.UI_HOOK);
    // All slow customizes Occ 0 and Wide customizes Fast. Other only touches Occ 2, so it is left
    // out.
    assertEquals(List.of("All slow", "Wide"), listed(new StringBuilder()));
  }

  @Test
  void taggedObjectsAreListedByAnyOrAllOfTheTags() throws Exception {
    select(named(md.tags.getMembers(), "red"), named(md.tags.getMembers(), "blue"));
    fire(ShowTaggedObjects.UI_HOOK);
    ShowTaggedObjsDialog opts = waitFor(ShowTaggedObjsDialog.class);
    press(opts, "Any of");
    press(opts, "List");
    press(opts, "OK");
    StringBuilder title = new StringBuilder();
    // Any of red and blue gives Fast (blue), Occ 0 (red) and Occ 1 (both). Occ 2 has no tags.
    assertEquals(List.of("Fast", "Occ 0", "Occ 1"), listed(title));
    // The title lists the tags as blue then red, the reverse of the order they were selected in.
    assertEquals("Tagged Objects: Any of blue, red", title.toString());

    // The list mode chosen before stays.
    fire(ShowTaggedObjects.UI_HOOK);
    opts = waitFor(ShowTaggedObjsDialog.class);
    press(opts, "All of");
    press(opts, "OK");
    // List is not pressed again, yet a list comes up. All of red and blue leaves only Occ 1.
    assertEquals(List.of("Occ 1"), listed(new StringBuilder()));
  }

  @Test
  void taggedObjectsAreSelectedInOneUndoStep() throws Exception {
    Tag blue = named(md.tags.getMembers(), "blue");
    select(blue);
    fire(ShowTaggedObjects.UI_HOOK);
    ShowTaggedObjsDialog opts = waitFor(ShowTaggedObjsDialog.class);
    press(opts, "Any of");
    press(opts, "Select");
    press(opts, "OK");
    // This polls for up to 100 × 50 ms = 5 s until blue is no longer selected, which means the
    // Select result has arrived.
    for (int i = 0; i < 100 && onEdt(() -> md.selection.isSelected(blue)); i++) {
      Thread.sleep(50);
    }
    // The names are sorted because the order of the selection is not checked.
    assertEquals(List.of("Fast", "Occ 1"), onEdt(() -> md.selection.getSelected(Object.class).stream().map(String::valueOf).sorted().toList()));
    onEdt(() -> {
      Undo.UI_HOOK_UNDO.actionPerformed(new ActionEvent(MerlinApp.getApp().getMainFrame(), 0, ""));
      return null;
    });
    // A single undo brings back just the previous selection, so selecting the tagged objects was
    // one step.
    assertEquals(List.of(blue), md.selection.getSelected(Object.class));
  }

  @Test
  void tagsCustomizedInTheActiveScenarioCount() throws Exception {
    Tag green = named(md.tags.getMembers(), "green");
    // Green is only set on Occ 2, inside Other, so with the default scenario active nothing
    // carries it.
    assertTrue(ShowTaggedObjects.getObjsAny(md, Set.of(green)).isEmpty());
    md.scenarios.setActive(named(md.scenarios.getMembers(), "Other"));
    assertEquals("[Occ 2]", ShowTaggedObjects.getObjsAny(md, Set.of(green)).toString());
    // This clears the active scenario set above.
    md.scenarios.setActive(null);
  }

  @Test
  void actionsAreDisabledWithoutWhatTheyNeed() throws Exception {
    select();
    assertFalse(ShowOverridingScenarios.UI_HOOK.isEnabled());
    assertFalse(ShowTaggedObjects.UI_HOOK.isEnabled());
    select(named(md.agents.flatten(EgressAgent.class), "Occ 1"));
    assertTrue(ShowOverridingScenarios.UI_HOOK.isEnabled());
    // An occupant is enough to show the scenarios that customize it, but tagged objects need tags
    // in the selection.
    assertFalse(ShowTaggedObjects.UI_HOOK.isEnabled());
    select(md.tags);
    // Selecting the tags container is enough to enable Show Tagged Objects.
    assertTrue(ShowTaggedObjects.UI_HOOK.isEnabled());
  }
}
