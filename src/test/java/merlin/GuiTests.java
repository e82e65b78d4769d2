package merlin;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;

import merlin.data.MerlinData;
import merlin.gui.guiUtil;
import merlin.io.MerlinIO;

import montecarlo.TestModels;

/** Drives the program's windows from a test thread, as a user would; every wait is bounded. */
public class GuiTests {
  /** The running program, started if there is none yet: actions stay tied to the first one. */
  public static MerlinApp app() throws Exception {
    return onEdt(() -> MerlinApp.getApp() != null ? MerlinApp.getApp() : MerlinApp.start(null));
  }

  /** Writes md and opens it in the program, as File > Open does. */
  public static MerlinData load(MerlinData md, File dir) throws Exception {
    File f = new File(dir, "t.pth");
    MerlinIO.writeModel(f.getPath(), md);
    MerlinData appData = MerlinApp.getAppData();
    onEdt(() -> {
      MerlinApp.readModel(appData, f);
      return null;
    });
    return appData;
  }

  public static <T> T onEdt(Callable<T> c) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> err = new AtomicReference<>();
    EventQueue.invokeAndWait(() -> {
      try {
        result.set(c.call());
      } catch (Exception e) {
        err.set(e);
      }
    });
    if (err.get() != null) {
      throw err.get();
    }
    return result.get();
  }

  /** The showing window of the type, waiting up to 10 s for it. */
  public static <W extends Window> W waitFor(Class<W> type) throws Exception {
    for (int i = 0; i < 200; i++) {
      W w = onEdt(() -> {
        for (Window win : Window.getWindows()) {
          if (type.isInstance(win) && win.isShowing()) {
            return type.cast(win);
          }
        }
        return null;
      });
      if (w != null) {
        return w;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("No " + type.getSimpleName() + " showed");
  }

  /** Waits up to 20 s for the condition, tested on the event thread. */
  public static void until(Callable<Boolean> condition, String what) throws Exception {
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      if (onEdt(condition)) {
        return;
      }
    }
    throw new AssertionError("Waited in vain for " + what);
  }

  /** The components of the type inside c, in layout order. */
  public static <T> List<T> find(Container c, Class<T> type) {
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

  /** The component after the label, or the check box, that reads text, in its row of a form. */
  public static Component after(Container root, String text) throws Exception {
    return onEdt(() -> {
      Component l = find(root, JComponent.class).stream()
          .filter(c -> text.equals(c instanceof JLabel lb ? lb.getText() : c instanceof AbstractButton b ? b.getText() : null)).findFirst()
          .orElseThrow(() -> new AssertionError(text));
      Component cell = l.getParent() instanceof guiUtil.ScenarioComp<?> sc ? sc : l;
      List<Component> row = List.of(cell.getParent().getComponents());
      return row.get(row.indexOf(cell) + 1);
    });
  }

  /** Presses the button whose text starts with text. */
  public static void press(Container c, String text) throws Exception {
    onEdt(() -> {
      find(c, AbstractButton.class).stream().filter(b -> b.getText() != null && b.getText().startsWith(text)).findFirst()
          .orElseThrow(() -> new AssertionError("No button " + text)).doClick();
      return null;
    });
  }

  public interface Step {
    void run() throws Exception;
  }

  /** Opens the montecarlo tests' model (TestModels) in the program. */
  public static MerlinData loadTestModel(File dir) throws Exception {
    app();
    return load(TestModels.read(TestModels.write(dir)), dir);
  }

  /** Runs step on the event thread and waits for it, and so for what was queued before it. */
  public static void edt(Step step) throws Exception {
    onEdt(() -> {
      step.run();
      return null;
    });
  }

  /** Closes the windows that tests opened: all but the main window and Swing's hidden owner of dialogs. */
  public static void closeWindows() throws Exception {
    edt(() -> {
      for (Window w : Window.getWindows()) {
        if (w != MerlinApp.getApp().getMainFrame() && !(w instanceof Frame f && f.getTitle().isEmpty())) {
          w.dispose();
        }
      }
    });
  }

  /** Fires the action as its menu item does, without waiting: its dialogs block the event thread. */
  public static void fire(Action action) {
    EventQueue.invokeLater(() -> action.actionPerformed(new ActionEvent(MerlinApp.getApp().getMainFrame(), ActionEvent.ACTION_PERFORMED, "")));
  }

  /** The showing dialog whose title starts with title, waited for 10 s at most. */
  public static JDialog dialog(String title) throws Exception {
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog d && d.isShowing() && d.getTitle().startsWith(title)) {
          return d;
        }
      }
    }
    throw new AssertionError("No dialog " + title);
  }

  /** Clicks the button and waits for what it starts, up to the next dialog. */
  public static void click(JDialog d, String text) throws Exception {
    edt(() -> find(d, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow().doClick());
    edt(() -> {});
  }

  /** Clicks the button without waiting: for one that opens a modal dialog, or whose command goes on in dialogs of its own. */
  public static void clickLater(Container c, String text) throws Exception {
    JButton b = onEdt(() -> find(c, JButton.class).stream().filter(x -> text.equals(x.getText())).findFirst().orElseThrow());
    EventQueue.invokeLater(b::doClick);
  }
}
