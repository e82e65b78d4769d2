package merlin.actions;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import montecarlo.TestModels;

/** Drives the program as a user does: one main window for all tests, and its dialogs. */
final class Gui {
  interface Step {
    void run() throws Exception;
  }

  /** Opens the test model (TestModels) in the program, started on first use. */
  static MerlinData load(File dir) throws Exception {
    File f = TestModels.write(dir);
    edt(() -> {
      if (MerlinApp.getApp() == null) {
        MerlinApp.start(null);
      }
      MerlinApp.readModel(MerlinApp.getAppData(), f);
    });
    return MerlinApp.getAppData();
  }

  /** Runs step on the event thread and waits for it, and so for what was queued before it. */
  static void edt(Step step) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      try {
        step.run();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  /** Fires the action as its menu item does, without waiting: its dialogs block the event thread. */
  static void fire(Action action) {
    SwingUtilities.invokeLater(() -> action.actionPerformed(new ActionEvent(MerlinApp.getApp().getMainFrame(), ActionEvent.ACTION_PERFORMED, "")));
  }

  /** The showing dialog whose title starts with title, waited for 10 s at most. */
  static JDialog dialog(String title) throws Exception {
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog d && d.isShowing() && d.getTitle().startsWith(title)) {
          return d;
        }
      }
    }
    throw new AssertionError("No dialog " + title);
  }

  static <T> List<T> find(Container c, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) {
        found.add(type.cast(child));
      }
      if (child instanceof Container cc) {
        found.addAll(find(cc, type));
      }
    }
    return found;
  }

  /** Clicks the button and waits for what it starts, up to the next dialog. */
  static void click(JDialog d, String text) throws Exception {
    edt(() -> find(d, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow().doClick());
    edt(() -> {});
  }
}
