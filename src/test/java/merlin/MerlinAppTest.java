/*
 * Drives the running desktop program through GuiTests. Before each test, a new model with an extra
 * "Slow" profile is written to a temporary folder and opened, so each test starts from profiles
 * Default and Slow in a window titled t.pth. One test covers Save As, Open, selection kept in step
 * between tree and model, and activating a scenario; the other builds one undo step by hand and
 * plays it back and forth.
 */
package merlin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.actions.Open;
import merlin.actions.Save;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.scenario.Scenario;
import merlin.gui.ModelTree;

/** The desktop program as a user starts and uses it. */
class MerlinAppTest {
  @TempDir
  File dir;
  MerlinData md;

  @BeforeEach
  void open() throws Exception {
    GuiTests.app();
    MerlinData model = new MerlinData(true);
    model.profiles.add(new OccProfile("Slow"));
    md = GuiTests.load(model, dir);
  }

  /** Fires the action on the event thread without waiting, as a menu click does. */
  private static void click(Action a) {
    // invokeLater rather than waiting: an action that opens a modal dialog does not return until
    // the dialog closes, so waiting here would stop the test from ever answering it.
    java.awt.EventQueue.invokeLater(() -> a.actionPerformed(new ActionEvent(MerlinApp.getApp().getMainFrame(), 0, "")));
  }

  private static void choose(File f) throws Exception {
    JFileChooser chooser = GuiTests.find(GuiTests.waitFor(JDialog.class), JFileChooser.class).get(0);
    GuiTests.onEdt(() -> {
      chooser.setSelectedFile(f);
      chooser.approveSelection();
      return null;
    });
    // The empty call runs after what the approval queued, so the action's saving or opening is
    // done before the caller asserts.
    GuiTests.onEdt(() -> null);
  }

  private List<String> profiles() {
    return md.profiles.getMembers().stream().map(String::valueOf).toList();
  }

  @Test
  void savesAndOpensTheModelWithTheTreeInStep() throws Exception {
    assertEquals("t.pth", MerlinApp.getApp().getMainFrame().getTitle());
    click(Save.UI_HOOK_SAVE_AS);
    // The name is given without an extension; the check below expects the saved file to end in
    // .pth and the title to follow it.
    choose(new File(dir, "copy"));
    assertTrue(new File(dir, "copy.pth").exists());
    assertEquals("copy.pth", MerlinApp.getApp().getMainFrame().getTitle());

    // Puts t.pth back into md first, so the filename check after Open only passes if Open really
    // loaded copy.pth.
    MerlinApp.readModel(md, new File(dir, "t.pth"));
    click(Open.UI_HOOK);
    choose(new File(dir, "copy.pth"));
    assertEquals(new File(dir, "copy.pth").getPath(), md.filename);
    assertEquals(List.of("Default", "Slow"), profiles());

    ModelTree tree = GuiTests.find(MerlinApp.getApp().getMainFrame().getContentPane(), ModelTree.class).get(0);
    OccProfile slow = (OccProfile) md.profiles.getMembers().get(1);
    GuiTests.onEdt(() -> {
      // Selection flows both ways: choosing a tree row sets md.selection, and setting md.selection
      // selects the tree row.
      tree.setSelectionPath(new TreePath(md.hierarchy.getPath(slow, md, true)));
      return null;
    });
    assertEquals(List.of(slow), md.selection.getSelected(Object.class));
    GuiTests.onEdt(() -> {
      md.selection.set(List.of(md.profiles));
      return null;
    });
    assertEquals(md.profiles, tree.getSelectionPath().getLastPathComponent());

    // A double click on a scenario makes it the active one.
    Scenario other = new Scenario("Other", false);
    GuiTests.edt(() -> {
      md.scenarios.add(other);
      java.awt.Rectangle r = tree.getPathBounds(new TreePath(md.hierarchy.getPath(other, md, true)));
      // A click count of 2, two pixels inside the row's bounds, acts as a double click on the new
      // scenario's row.
      tree.dispatchEvent(new java.awt.event.MouseEvent(tree, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 2, false));
    });
    assertEquals(other, md.scenarios.getActive());
  }

  @Test
  void undoAndRedoPlayAStepBackAndForth() throws Exception {
    OccProfile slow = (OccProfile) md.profiles.getMembers().get(1);
    assertFalse(Undo.UI_HOOK_UNDO.isEnabled());
    GuiTests.onEdt(() -> {
      md.selection.set(List.of(slow));
      // Each undo entry is recorded before the change it reverts, inside one Begin/End pair under
      // the write lock, so the whole removal becomes one step named Remove.
      try (MerlinData.WriteLock lock = md.lockWrite()) {
        Undo.begin("Remove");
        Undo.insertUndoEntry_restoreSelection(md);
        md.selection.clear();
        Undo.insertUndoEntry_insert(md, slow);
        md.profiles.remove(slow);
        Undo.end(md);
      }
      return null;
    });
    assertEquals("Undo Remove", Undo.UI_HOOK_UNDO.getValue(Action.NAME));

    click(Undo.UI_HOOK_UNDO);
    GuiTests.onEdt(() -> null);
    assertEquals(List.of("Default", "Slow"), profiles());
    assertEquals(List.of(slow), md.selection.getSelected(Object.class));
    // Undoing the only step leaves nothing to undo; Redo then removes Slow again and clears the
    // selection.
    assertFalse(Undo.UI_HOOK_UNDO.isEnabled());

    click(Undo.UI_HOOK_REDO);
    GuiTests.onEdt(() -> null);
    assertEquals(List.of("Default"), profiles());
    assertTrue(md.selection.isEmpty());
  }
}
