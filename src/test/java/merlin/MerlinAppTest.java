package merlin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.actions.Open;
import merlin.actions.Save;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.gui.ModelTree;
import merlin.io.MerlinIO;

/** The desktop program as a user starts and uses it. */
class MerlinAppTest {
  @TempDir
  static File dir;

  @BeforeAll
  static void start() throws Exception {
    MerlinData md = new MerlinData(true);
    md.profiles.add(new OccProfile("Slow"));
    File f = new File(dir, "start.pth");
    MerlinIO.writeModel(f.getPath(), md);
    SwingUtilities.invokeAndWait(() -> {
      try {
        MerlinApp.start(f);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  /** Fires the action on the event thread without waiting, as a menu click does. */
  static void click(Action a) {
    SwingUtilities.invokeLater(() -> a.actionPerformed(new ActionEvent(MerlinApp.getApp().getMainFrame(), 0, "")));
  }

  /** The first component of the type in a showing dialog, waiting up to five seconds for one. */
  static <T extends Component> T waitFor(Class<T> type) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows()) {
        T found = w.isShowing() ? find(w, type) : null;
        if (found != null) {
          return found;
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no " + type.getSimpleName() + " showing");
  }

  private static <T extends Component> T find(Component c, Class<T> type) {
    if (type.isInstance(c)) {
      return type.cast(c);
    }
    if (c instanceof Container parent) {
      for (Component child : parent.getComponents()) {
        T found = find(child, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static void choose(File f) throws Exception {
    JFileChooser chooser = waitFor(JFileChooser.class);
    SwingUtilities.invokeAndWait(() -> {
      chooser.setSelectedFile(f);
      chooser.approveSelection();
    });
  }

  private static void sync() throws Exception {
    SwingUtilities.invokeAndWait(() -> {});
  }

  @Test
  void opensTheModelAndSavesAndOpensItAgain() throws Exception {
    MerlinData md = MerlinApp.getAppData();
    ModelTree tree = find(MerlinApp.getApp().getMainFrame(), ModelTree.class);
    assertEquals("start.pth", MerlinApp.getApp().getMainFrame().getTitle());
    assertEquals(List.of("Default", "Slow"), md.profiles.getMembers().stream().map(String::valueOf).toList());

    File copy = new File(dir, "copy");
    click(Save.UI_HOOK_SAVE_AS);
    choose(copy);
    sync();
    assertTrue(new File(dir, "copy.pth").exists());
    assertEquals("copy.pth", MerlinApp.getApp().getMainFrame().getTitle());

    MerlinApp.readModel(md, new File(dir, "start.pth"));
    click(Open.UI_HOOK);
    choose(new File(dir, "copy.pth"));
    sync();
    assertEquals(new File(dir, "copy.pth").getPath(), md.filename);
    assertEquals(List.of("Default", "Slow"), md.profiles.getMembers().stream().map(String::valueOf).toList());

    // The tree and the model's selection follow each other.
    OccProfile slow = (OccProfile) md.profiles.getMembers().get(1);
    SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(new TreePath(md.hierarchy.getPath(slow, md, true))));
    assertEquals(List.of(slow), md.selection.getSelected(Object.class));
    SwingUtilities.invokeAndWait(() -> md.selection.set(List.of(md.profiles)));
    assertEquals(md.profiles, tree.getSelectionPath().getLastPathComponent());
  }

  @Test
  void undoAndRedoPlayAStepBackAndForth() throws Exception {
    MerlinData md = MerlinApp.getAppData();
    MerlinApp.readModel(md, new File(dir, "start.pth"));
    OccProfile slow = (OccProfile) md.profiles.getMembers().get(1);
    assertFalse(Undo.UI_HOOK_UNDO.isEnabled());
    SwingUtilities.invokeAndWait(() -> {
      md.selection.set(List.of(slow));
      try (MerlinData.WriteLock lock = md.lockWrite()) {
        Undo.begin("Remove");
        Undo.insertUndoEntry_restoreSelection(md);
        md.selection.clear();
        Undo.insertUndoEntry_insert(md, slow);
        md.profiles.remove(slow);
        Undo.end(md);
      }
    });
    assertEquals("Undo Remove", Undo.UI_HOOK_UNDO.getValue(Action.NAME));

    click(Undo.UI_HOOK_UNDO);
    sync();
    assertEquals(List.of("Default", "Slow"), md.profiles.getMembers().stream().map(String::valueOf).toList());
    assertEquals(List.of(slow), md.selection.getSelected(Object.class));
    assertFalse(Undo.UI_HOOK_UNDO.isEnabled());

    click(Undo.UI_HOOK_REDO);
    sync();
    assertEquals(List.of("Default"), md.profiles.getMembers().stream().map(String::valueOf).toList());
    assertTrue(md.selection.isEmpty());
    click(Undo.UI_HOOK_UNDO);
    sync();
    assertEquals(List.of("Default", "Slow"), md.profiles.getMembers().stream().map(String::valueOf).toList());
  }
}
