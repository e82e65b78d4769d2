package merlin.util;

import java.awt.BorderLayout;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.AEgressComp;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TaskProgress;

/** Helpers over model objects. */
public class MerlinUtil {
  public static String getName(Object obj) {
    return obj instanceof INamed named ? named.getName() : String.valueOf(obj);
  }

  /** The objects of the given type among objs and among the members of groups in objs, at any depth; each once. */
  public static <T> Set<T> flatten(Collection<?> objs, Class<T> type) {
    Set<T> result = new LinkedIdentityHashSet<>();
    for (Object obj : objs) {
      if (type.isInstance(obj)) {
        result.add(type.cast(obj));
      }
      if (obj instanceof Composite<?> c) {
        result.addAll(c.flatten(type));
      }
    }
    return result;
  }

  /** The objects of the given type that pass filter, among objs and the members of groups in objs. */
  public static <T> Set<T> flatten(Collection<?> objs, Class<T> type, Predicate<? super T> filter) {
    Set<T> result = flatten(objs, type);
    result.removeIf(filter.negate());
    return result;
  }

  /** Orders the objects as the model's tree shows them. */
  public static <T> Comparator<T> getSorter(MerlinData md, Collection<? extends T> objs) {
    Set<Object> wanted = new LinkedIdentityHashSet<>(objs);
    Map<Object,Integer> order = new IdentityHashMap<>();
    for (Object obj : flatten(md.getChildren(), Object.class)) {
      if (wanted.contains(obj)) {
        order.put(obj, order.size());
      }
    }
    return Comparator.comparingInt(obj -> order.getOrDefault(obj, Integer.MAX_VALUE));
  }

  /** Whether obj takes part in a simulation: what can be disabled is not. */
  private static boolean isEnabled(Object obj) {
    return obj instanceof AEgressComp c ? c.isEnabled() : obj instanceof EgressAgent a ? a.isEnabled()
        : !(obj instanceof OccSourceObj s) || s.isEnabled();
  }

  /** The enabled objects of the type among the group's members, and among its groups' when deep. */
  public static <T> List<T> getEnabledMembers(MerlinData md, Composite<?> group, Class<T> type, boolean deep) {
    return getEnabledMembers(md, deep ? group.flatten() : group.getMembers(), type);
  }

  /** The enabled objects of the type among objs. */
  public static <T> List<T> getEnabledMembers(MerlinData md, Collection<?> objs, Class<T> type) {
    List<T> result = new ArrayList<>();
    for (Object obj : objs) {
      if (type.isInstance(obj) && isEnabled(obj)) {
        result.add(type.cast(obj));
      }
    }
    return result;
  }

  /**
   * Runs task in a thread of its own and returns its result. On the event thread, a progress
   * dialog with a Cancel button shows what progress says, if the task takes more than a moment;
   * Cancel makes progress.check() throw.
   *
   * @throws ExecutionException when the task fails
   * @throws CancellationException when the task was cancelled
   */
  public static <T> T execLongTask(Window parent, String title, TaskProgress progress, Callable<T> task) throws ExecutionException {
    FutureTask<T> future = new FutureTask<>(task);
    new Thread(future, title).start();
    try {
      if (SwingUtilities.isEventDispatchThread()) {
        try {
          return unwrap(future, 200);
        } catch (TimeoutException e) {
          showProgress(parent, title, progress, future);
        }
      }
      return unwrap(future, 0);
    } catch (TimeoutException e) {
      throw new AssertionError(e);
    }
  }

  /** execLongTask for a task that throws nothing checked: its failure is thrown again as it is. */
  public static <T> T execLongTaskNoThrow(Window parent, String title, TaskProgress progress, Supplier<T> task) {
    try {
      return execLongTask(parent, title, progress, task::get);
    } catch (ExecutionException e) {
      if (e.getCause() instanceof RuntimeException r) {
        throw r;
      } else if (e.getCause() instanceof Error err) {
        throw err;
      }
      throw new IllegalStateException(e.getCause());
    }
  }

  /** @param ms how long to wait; 0 for as long as it takes */
  private static <T> T unwrap(FutureTask<T> future, long ms) throws ExecutionException, TimeoutException {
    try {
      return ms > 0 ? future.get(ms, TimeUnit.MILLISECONDS) : future.get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new CancellationException();
    } catch (ExecutionException e) {
      if (e.getCause() instanceof CancellationException c) {
        throw c;
      }
      throw e;
    }
  }

  /** A modal dialog of the task's progress until it ends. */
  private static void showProgress(Window parent, String title, TaskProgress progress, FutureTask<?> future) {
    JDialog dlg = new JDialog(parent, title, JDialog.ModalityType.APPLICATION_MODAL);
    JLabel message = new JLabel(" ");
    JProgressBar bar = new JProgressBar(0, 1000);
    JButton cancel = new JButton(Intl.intl("Cancel"));
    cancel.addActionListener(e -> {
      progress.cancel();
      cancel.setEnabled(false);
    });
    JPanel pane = new JPanel(new BorderLayout(8, 8));
    pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    pane.add(message, BorderLayout.NORTH);
    pane.add(bar, BorderLayout.CENTER);
    JPanel buttons = new JPanel();
    buttons.add(cancel);
    pane.add(buttons, BorderLayout.SOUTH);
    dlg.add(pane);
    dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    dlg.setSize(420, 140);
    dlg.setLocationRelativeTo(parent);
    Timer timer = new Timer(100, e -> {
      message.setText(progress.getMessage().isEmpty() ? " " : progress.getMessage());
      bar.setValue((int) (progress.getFraction() * 1000));
      if (future.isDone()) {
        dlg.dispose();
      }
    });
    timer.start();
    if (!future.isDone()) {
      dlg.setVisible(true);
    }
    timer.stop();
  }

  /** f relative to the folder of the program's model file; f itself when it is relative, or the model has no file or another root. */
  public static Path relativizeFile(Path f) {
    Path dir = modelDir(MerlinApp.getAppData());
    return dir == null || !f.isAbsolute() || !Objects.equals(dir.getRoot(), f.getRoot()) ? f : dir.relativize(f);
  }

  public static Path relativizeFile(String f) {
    return relativizeFile(Path.of(f));
  }

  /** f resolved against the folder of the program's model file, or the working folder when the model has no file. */
  public static Path resolveFile(Path f) {
    return resolveFile(MerlinApp.getAppData(), f.toString());
  }

  /** The file named, resolved against the folder of md's file, or the working folder when md has no file. */
  public static Path resolveFile(MerlinData md, String name) {
    Path f = Path.of(name);
    Path dir = modelDir(md);
    return f.isAbsolute() || dir == null ? f.toAbsolutePath() : dir.resolve(f).normalize();
  }

  private static Path modelDir(MerlinData md) {
    String filename = md.filename;
    return filename == null ? null : Path.of(filename).toAbsolutePath().getParent();
  }
}
