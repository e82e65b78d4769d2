package merlin.actions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;

import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.Pair;

/**
 * Named steps of changes to the model. A step is opened with begin, gets entries that each restore
 * what the step is about to change, and is closed with end. Edit > Undo plays the entries of the
 * last step back, newest first, and Edit > Redo plays back what that undid.
 */
public class Undo {
  /** Restores a part of the model and returns the entry that restores it back. */
  public interface IUndoEntry {
    IUndoEntry apply(MerlinData md);
  }

  private record Step(String name, List<IUndoEntry> entries) {
  }

  private static final Deque<Step> UNDO = new ArrayDeque<>();
  private static final Deque<Step> REDO = new ArrayDeque<>();
  private static Step d_current;
  private static boolean d_broken;
  private static int d_depth;

  public static final UIHook UI_HOOK_UNDO = new UIHook(new UndoOp(true), Intl.intl("&Undo,-,Undo the last change"));
  public static final UIHook UI_HOOK_REDO = new UIHook(new UndoOp(false), Intl.intl("&Redo,-,Redo the last undone change"));

  /** A step begun while another is open is part of that one. */
  public static void begin(String name) {
    if (d_depth++ > 0) {
      return;
    }
    d_current = new Step(name, new ArrayList<>());
    d_broken = false;
  }

  public static void end(MerlinData md) {
    if (--d_depth > 0) {
      return;
    }
    if (d_broken) {
      UNDO.clear();
    } else if (!d_current.entries().isEmpty()) {
      UNDO.push(d_current);
    }
    REDO.clear();
    d_current = null;
    update();
  }

  /** Forgets every step, as when another model is opened. */
  public static void clear() {
    UNDO.clear();
    REDO.clear();
    update();
  }

  public static void insertEntry(IUndoEntry entry) {
    d_current.entries().add(entry);
  }

  /** The step being recorded cannot be undone, nor any before it. */
  public static void insertEntry_breakChain(MerlinData md) {
    d_broken = true;
  }

  public static void insertUndoEntry_restoreSelection(MerlinData md) {
    insertEntry(selectionEntry(md.selection.getSelected(Object.class)));
  }

  /** On undo, makes the scenario that is active now the active one again. */
  public static void insertUndoEntry_restoreActive(MerlinData md) {
    insertEntry(activeEntry(md.scenarios.getActive()));
  }

  /** On undo, puts obj back at its place in its group. */
  public static void insertUndoEntry_insert(MerlinData md, IMerlinObj obj) {
    insertEntry(placeEntry(md, obj, false));
  }

  /** On undo, adds obj back at the end of its group. */
  public static void insertUndoEntry_add(MerlinData md, IMerlinObj obj) {
    insertEntry(placeEntry(md, obj, true));
  }

  /** On undo, gives obj back the values it held, itself and in each scenario. */
  public static void insertUndoEntry_restore(MerlinData md, AMerlinObj obj) {
    insertEntry(restoreEntry(md, obj));
  }

  public static void insertUndoEntry_restore(MerlinData md, Collection<? extends AMerlinObj> objs) {
    objs.forEach(obj -> insertUndoEntry_restore(md, obj));
  }

  @SuppressWarnings("unchecked")
  private static IUndoEntry restoreEntry(MerlinData md, AMerlinObj obj) {
    Map<Prop<?>,Object> local = new LinkedHashMap<>(obj.getLocalValues());
    Map<Scenario,List<Pair<?,?>>> custom = new LinkedHashMap<>();
    md.scenarios.flatten(Scenario.class).forEach(s -> custom.put(s, s.streamCustomVals(obj).toList()));
    return m -> {
      IUndoEntry back = restoreEntry(m, obj);
      obj.setLocalValues(local);
      custom.forEach((s, vals) -> {
        s.streamCustomVals(obj).toList().forEach(p -> s.removeCustomVal(obj, (Prop<?>) p.v1));
        vals.forEach(p -> s.setCustomVal(obj, (Prop<Object>) p.v1, p.v2));
      });
      return back;
    };
  }

  private static IUndoEntry selectionEntry(List<Object> selected) {
    return md -> {
      IUndoEntry back = selectionEntry(md.selection.getSelected(Object.class));
      md.selection.set(selected);
      return back;
    };
  }

  private static IUndoEntry activeEntry(Scenario active) {
    return md -> {
      IUndoEntry back = activeEntry(md.scenarios.getActive());
      md.scenarios.setActive(active);
      return back;
    };
  }

  @SuppressWarnings("unchecked")
  private static IUndoEntry placeEntry(MerlinData md, IMerlinObj obj, boolean atEnd) {
    Composite<IMerlinObj> parent = (Composite<IMerlinObj>) md.hierarchy.getParent(obj);
    int index = parent.getMembers().indexOf(obj);
    return m -> {
      parent.insert(atEnd ? parent.getMembers().size() : index, obj);
      return m2 -> {
        IUndoEntry back = placeEntry(m2, obj, atEnd);
        parent.remove(obj);
        return back;
      };
    };
  }

  private static void playBack(Deque<Step> from, Deque<Step> to) {
    Step step = from.pop();
    MerlinData md = MerlinApp.getApp().getData();
    List<IUndoEntry> back = new ArrayList<>();
    try (MerlinData.WriteLock lock = md.lockWrite()) {
      for (int i = step.entries().size() - 1; i >= 0; i--) {
        back.add(step.entries().get(i).apply(md));
      }
    }
    to.push(new Step(step.name(), back));
    update();
  }

  private static void update() {
    UI_HOOK_UNDO.setEnabled(!UNDO.isEmpty());
    UI_HOOK_UNDO.putValue(UIHook.NAME, UNDO.isEmpty() ? Intl.intl("Undo") : Intl.intl("Undo ") + UNDO.peek().name());
    UI_HOOK_REDO.setEnabled(!REDO.isEmpty());
    UI_HOOK_REDO.putValue(UIHook.NAME, REDO.isEmpty() ? Intl.intl("Redo") : Intl.intl("Redo ") + REDO.peek().name());
  }

  private static class UndoOp extends AMerlinOp {
    private final boolean d_undo;

    UndoOp(boolean undo) {
      d_undo = undo;
      setEnabled(false);
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
      if (d_undo) {
        playBack(UNDO, REDO);
      } else {
        playBack(REDO, UNDO);
      }
    }
  }
}
