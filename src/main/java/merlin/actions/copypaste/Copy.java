package merlin.actions.copypaste;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.FloorComposite;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Warning;

/**
 * Edit > Copy: keeps copies of the selected objects for Edit > Paste, each with the class name of
 * the model root it came from: the floor for what stands on a floor, else the top-level group.
 */
public class Copy extends AMerlinOp implements IEventObserver {
  public static final UIHook UI_HOOK = new UIHook(new Copy(), Intl.intl("&Copy,-,Copy the selected objects"));

  /** A copied object and the class name of its model root. */
  record Copied(IMerlinObj obj, String rootClassName) implements Serializable {
  }

  /** Stands in a copy for a model object that the copy refers to and does not take along. */
  private record Kept(int index) implements Serializable {
  }

  private static byte[] s_copies;
  private static List<Object> s_kept;

  private Copy() {
    SelectionObserver.add(this, Object.class);
    // What was copied from one model is not pasted into another that is opened in its place.
    MerlinApp.getApp().getData().getEvents().addObserver(events -> {
      if (events.getEvents(MerlinData.class).containsChange(MerlinData.MODEL_LOADED)) {
        s_copies = null;
        s_kept = null;
        Paste.UI_HOOK.setEnabled(false);
      }
    });
    update(null);
  }

  @Override
  public void update(Events events) {
    setEnabled(!copyable(MerlinApp.getApp().getData()).isEmpty());
  }

  /** The selected objects that a paste handler takes, leaving out those inside other selected ones. */
  private static List<Copied> copyable(MerlinData md) {
    Set<IMerlinObj> selected = new LinkedIdentityHashSet<>(md.selection.getSelected(IMerlinObj.class));
    List<Copied> result = new ArrayList<>();
    for (IMerlinObj obj : selected) {
      Object[] path = md.hierarchy.getPath(obj, md, false);
      List<Object> groups = Arrays.asList(path).subList(0, Math.max(0, path.length - 1));
      if (groups.isEmpty() || groups.stream().anyMatch(selected::contains)) {
        continue;
      }
      Object root = groups.stream().filter(FloorComposite.class::isInstance).findFirst().orElse(groups.get(0));
      Copied c = new Copied(obj, root.getClass().getName());
      if (Paste.getHandler(c) != null) {
        result.add(c);
      }
    }
    return result;
  }

  @Override
  public void run(MerlinApp app, MerlinData md) {
    try (MerlinData.ReadLock lock = md.lockRead()) {
      List<Copied> copied = copyable(md);
      // The copies take along what is in the objects, and the rooms of occupant sources; other
      // model objects that they refer to, such as profiles, stay the model's own.
      Set<Object> inside = MerlinUtil.flatten(copied.stream().map(Copied::obj).toList(), Object.class);
      for (OccSourceObj src : MerlinUtil.flatten(inside, OccSourceObj.class)) {
        if (src.getComponent() != null) {
          inside.add(src.getComponent());
        }
      }
      Set<Object> model = MerlinUtil.flatten(md.getChildren(), Object.class);
      List<Object> kept = new ArrayList<>();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes) {
        {
          enableReplaceObject(true);
        }

        @Override
        protected Object replaceObject(Object obj) {
          if (obj instanceof MerlinData) {
            return null;
          }
          if (model.contains(obj) && !inside.contains(obj)) {
            kept.add(obj);
            return new Kept(kept.size() - 1);
          }
          return obj;
        }
      }) {
        out.writeObject(new ArrayList<>(copied));
      }
      s_copies = bytes.toByteArray();
      s_kept = kept;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    Paste.copied();
  }

  static boolean hasCopies() {
    return s_copies != null;
  }

  /**
   * New copies of the objects copied last. Warns of the model objects they refer to that md no
   * longer holds.
   */
  @SuppressWarnings("unchecked")
  static List<Copied> getCopies(MerlinData md, Consumer<? super Warning> warnings) {
    Set<Object> model = MerlinUtil.flatten(md.getChildren(), Object.class);
    Set<Object> missing = new LinkedIdentityHashSet<>();
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(s_copies)) {
      {
        enableResolveObject(true);
      }

      @Override
      protected Object resolveObject(Object obj) {
        if (obj instanceof Kept k) {
          Object o = s_kept.get(k.index());
          if (!model.contains(o)) {
            missing.add(o);
          }
          return o;
        }
        return obj;
      }
    }) {
      List<Copied> copies = (List<Copied>) in.readObject();
      missing.forEach(o -> warnings.accept(new Warning(Intl.intl("The pasted objects refer to an object that is no longer in the model: ") + MerlinUtil.getName(o))));
      return copies;
    } catch (IOException | ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}
