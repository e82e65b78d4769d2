/*
 * Deletes model objects, either interactively with confirmation dialogs or headlessly, by handing
 * the generic work to a Deletion helper and supplying model-specific answers through an
 * AppCallback bound to the MerlinData. Each public entry point builds a fresh helper. The helper
 * calls back for hierarchy, names, dependency snapshots, extra objects to add and the final
 * delete. A confirmed deletion runs as one undo group under the write lock: the selection is
 * cleared, references held by surviving objects are redirected to replacements, the objects are
 * removed, and any rebuilt egress rooms and doors are added.
 */
package merlin.actions;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.NewCompUtil;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.gui.MerlinComboBox;
import merlin.gui.ShowObjectsDlg;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.dependencies.Dependency;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.Deletion;
import thunderheadeng.gui.framework.Deletion.DelInfo;
import thunderheadeng.gui.framework.Deletion.DelStatus;
import thunderheadeng.gui.framework.Deletion.IAppCallback;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class Delete extends AMerlinOp implements IEventObserver {

  public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Delete16.gif");
  /**
   * The action instance behind this hook is created at class load, so its constructor's selection
   * registration and initial enable check happen then.
   */
  public static final UIHook UI_HOOK = new UIHook(new Delete(), Intl.intl("&Delete...,D,Delete selected objects"), ICON);
  static {
    // Both Delete and Backspace trigger the action; ACCELERATOR_KEY holds one stroke, so the
    // second is stored under its own key.
    UI_HOOK.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    UI_HOOK.putValue("AcceleratorKey1", KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
  }

  /**
   * Listens for selection changes of any object type and sets the enabled state at once, so the
   * action is correct before the first event arrives.
   */
  public Delete() {
    SelectionObserver.add(this, Object.class);
    update(null);
  }

  private boolean canDelete(MerlinData md) {
    return testShouldEnable(md, !md.selection.isEmpty());
  }

  /**
   * Static so the enable rule can be evaluated without an instance; the result depends only on
   * anySelected, and md is not consulted.
   */
  public static boolean testShouldEnable(MerlinData md, boolean anySelected) {
    return anySelected;
  }

  @Override
  public void update(Events events) {
    // The incoming events are ignored; the state is recomputed from the application's current data
    // each time.
    MerlinData md = MerlinApp.getApp().getData();
    setEnabled(canDelete(md));
  }

  @Override
  public void run(MerlinApp app, MerlinData md) {
    Collection<IMerlinObj> explicitSelObjs;
    // The selection is copied under the read lock, which is released before the interactive flow
    // starts.
    try (MerlinData.ReadLock lock = md.lockRead()) {
      explicitSelObjs = md.selection.getSelected(IMerlinObj.class);
    }
    uiDelete(app, md, explicitSelObjs, true);
  }

  /**
   * Works in two stages: startUiDelete gathers and confirms, returning a status and a pending
   * action. The action runs only on SUCCESS, so any other status returns without touching the
   * model.
   */
  public static DelStatus uiDelete(MerlinApp app, MerlinData md, Collection<? extends IMerlinObj> explicitSelObjs, boolean confirmDel) {
    Pair<DelStatus,Runnable> result = startUiDelete(app, md, explicitSelObjs, confirmDel);
    if (result.v1 != DelStatus.SUCCESS) {
      return result.v1;
    }
    result.v2.run();
    return result.v1;
  }

  /**
   * Separated from uiDelete so a caller can inspect the status before committing, or run the
   * returned Runnable later.
   */
  public static Pair<DelStatus,Runnable> startUiDelete(MerlinApp app, MerlinData md, Collection<? extends IMerlinObj> explicitSelObjs,
                                                       boolean confirmDel)
  {
    return helper(md).startUiDelete(app, explicitSelObjs, confirmDel);
  }

  /**
   * A new helper per call, bound to md only through its callback, so nothing carries over between
   * deletions.
   */
  private static Deletion<MerlinData,IMerlinObj> helper(MerlinData md) {
    return new Deletion<>(new AppCallback(md));
  }

  /**
   * Deletes without the interactive entry point; removeContainedObjs is passed to the helper
   * unchanged.
   */
  public static DelStatus headlessDelete(MerlinData md, Collection<? extends IMerlinObj> explicitSelObjs,
                                         boolean removeContainedObjs)
  {
    return helper(md).headlessDelete(md, explicitSelObjs, removeContainedObjs);
  }

  /**
   * Same as the overload above, but also passes the failedDeletions consumer through to the
   * helper.
   */
  public static DelStatus headlessDelete(MerlinData md, Collection<? extends IMerlinObj> explicitSelObjs,
                                         boolean removeContainedObjs, Consumer<? super IMerlinObj> failedDeletions)
  {
    return helper(md).headlessDelete(md, explicitSelObjs, removeContainedObjs, failedDeletions);
  }

  /**
   * Adapter answering the generic helper's questions from md's hierarchy and from the per-object
   * EntryPoint that EntryPointFactory returns.
   */
  static class AppCallback implements IAppCallback<MerlinData,IMerlinObj> {

    private final MerlinData md;

    private AppCallback(MerlinData data) {
      md = data;
    }

    @Override
    public Predicate<? super IMerlinObj> getUiDependentObjFilter() {
      // Keeps only objects whose entry point allows them to appear in lists of referencing
      // objects.
      return obj -> EntryPointFactory.get(obj).canShowInReferencingLists(md, obj);
    }

    @Override
    public MerlinData getDomain() {
      return md;
    }

    @Override
    public Class<IMerlinObj> getObjType() {
      return IMerlinObj.class;
    }

    @Override
    public DepSnapshot<MerlinData> takeDependencySnapshot() {
      return md.takeFullDependencySnapshot();
    }

    @Override
    public Composite<? extends IMerlinObj> getRoot(IMerlinObj obj) {
      EntryPoint<IMerlinObj> ep = EntryPointFactory.get(obj);
      return ep.getRootComposite(md);
    }

    @Override
    public IMerlinObj getParent(Object obj) {
      // Unchecked cast: the parent must be an IMerlinObj or null, otherwise a ClassCastException
      // is thrown.
      return (IMerlinObj)md.hierarchy.getParent(obj);
    }

    @Override
    public Collection<? extends IMerlinObj> getChildren(IMerlinObj obj) {
      // Hierarchy children that are not IMerlinObj are dropped from the result.
      return theUtil.filter(md.hierarchy.getChildren(obj), IMerlinObj.class);
    }
    @Override
    public String getDisplayName(IMerlinObj obj) {
      return MerlinUtil.getName(obj);
    }
    @Override
    public String getCategoryName(IMerlinObj obj) {
      return EntryPointFactory.get(obj).getCategoryName(md, obj);
    }

    @Override
    public boolean isGroup(Object obj) {
      // Only Composite instances count as groups.
      return obj instanceof Composite;
    }
    @Override
    public boolean isAutoDeleteGroup(IMerlinObj obj) {
      return EntryPointFactory.get(obj).isAutoDeleteGroup(md, obj);
    }

    @Override
    public int getNumChildren(Object obj) {
      return md.hierarchy.getNumChildren(obj);
    }

    @Override
    public Collection<? extends IMerlinObj> flatten(Collection<?> objs) {
      return MerlinUtil.flatten(objs, IMerlinObj.class);
    }
    @Override
    public <T> Collection<? extends T> flatten(Collection<?> objs, Class<T> type) {
      return MerlinUtil.flatten(objs, type);
    }

    @Override
    public boolean isDeletionUndoable(IMerlinObj obj) {
      return EntryPointFactory.get(obj).isDeleteUndoable(md, obj);
    }

    @Override
    public Exception getDeletionError(Object obj) {
      EntryPoint<Object> ep = EntryPointFactory.get(obj);
      return ep.getDeletionErr(md, obj);
    }

    @Override
    public <T> Class<? super T> getDomainRequiredType(T obj) {
      return EntryPointFactory.get(obj).getDomainRequiredType(md, obj);
    }

    @Override
    public void showObjects(Window parent, String title, Collection<? extends IMerlinObj> objs) {
      // Shows the listed objects in a modal dialog; the call blocks until it closes.
      ShowObjectsDlg showObjs = new ShowObjectsDlg(parent, md, title, "", false, true, objs);
      showObjs.doModal();
    }

    @Override
    public <T extends IMerlinObj> guiComboBox<T> newComboBox(Class<?> type, List<T> objs, String nullName) {
      // The supplier ignores its data argument and always returns the list it was given.
      MerlinComboBox<T> combo = new MerlinComboBox<>(md, type, (MerlinData data) -> objs);
      combo.setNullName(nullName);
      return combo;
    }

    @Override
    public <T extends IMerlinObj> Comparator<T> getSorter(Collection<? extends T> objs) {
      return MerlinUtil.getSorter(md, objs);
    }

    @Override
    public Collection<? extends IMerlinObj> gatherAddObjs(DelInfo<MerlinData,IMerlinObj> delInfo) throws CancelledException {
      // Elevators are found anywhere among the objects being deleted, including inside groups. Yes
      // rebuilds each elevator's discharge room and doors, and No adds nothing. Any other answer
      // throws CancelledException, which aborts the whole deletion. Example: deleting two
      // elevators and answering Yes returns each elevator's discharge room followed by that room's
      // doors.
      Collection<Elevator> delElevators = MerlinUtil.flatten(delInfo.delObjs(), Elevator.class);
      if (!delElevators.isEmpty()) {
        int option = JOptionPane.showConfirmDialog(
          MerlinApp.getApp().getActiveFrame(),
          Intl.intl("Would you like to restore the rooms used to create the deleted elevators?"),
          Intl.intl("Restore Original Rooms?"),
          JOptionPane.YES_NO_CANCEL_OPTION
        );
        if (option == JOptionPane.YES_OPTION) {
          List<IEgressComp> addObjs = new ArrayList<>();
          for (Elevator elevator : delElevators) {
            convertElevatorDischargeComps(elevator, addObjs);
          }
          return addObjs;
        }
        // Covers Cancel and also closing the dialog, which is neither YES_OPTION nor NO_OPTION.
        if (option != JOptionPane.NO_OPTION)
          throw new CancelledException();
      }
      return Collections.emptyList();
    }

    /**
     * Builds new standalone components from the discharge room: one EgressRoom keeping its name
     * and model, plus one EgressDoor for each elevator door, keeping its name, both room
     * references and geometry. They are only collected here; performDelete adds them to the model.
     */
    private void convertElevatorDischargeComps(Elevator elevator, List<IEgressComp> comps) {
      ElevatorRoom er = elevator.getDischargeRoom();
      comps.add(new EgressRoom(er.getName(), er.getModel(), 0));
      for (ElevatorDoor ed : er.getElevatorDoors()) {
        comps.add(new EgressDoor(ed.getName(), false, ed.getRoom1(), ed.getRoom2(), ed.getDoorGeom()));
      }
    }

    @Override
    public void performDelete(Collection<? extends IMerlinObj> restoreSel,
                              DelInfo<MerlinData,IMerlinObj> delInfo,
                              Collection<? extends IMerlinObj> addObjs,
                              boolean undoable) {
      // The whole change is one undo group under the write lock. Entries are inserted in this
      // order: the optional chain break, the selection restore, the deletion entries, and then the
      // added components.
      try (MerlinData.WriteLock lock = md.lockWrite()) {
        Undo.begin(Intl.intl("Delete"));
        if (!undoable) {
          // A deletion that cannot be undone starts its group with a chain-break entry.
          Undo.insertEntry_breakChain(md);
        }
        // restore selection on undo
        restoreSelection(restoreSel);
        delete(delInfo);
        // Only egress components among addObjs are added; gatherAddObjs produces nothing else.
        IFilteredCollection<IEgressComp> egressComps = theUtil.filter(addObjs, IEgressComp.class);
        assert egressComps.isExclusive();
        NewCompUtil.addEgressComps(md, true, egressComps);
        Undo.end(md);
      }
      // Runs after the write lock is released. When no agents remain, the occupant name generator
      // is reset, so names for new occupants start over.
      if (md.agents.getDeepMembers().isEmpty()) {
        // no agent population around, reset the occupant name generator
        md.occNameGen.reset();
      }
    }

    @Override
    public void delete(DelInfo<MerlinData,IMerlinObj> delInfo) {
      // With nothing to delete, no undo entries are written at all.
      if (delInfo.delObjs().isEmpty()) {
        return;
      }

      // True when the object or any ancestor is being deleted; such dependents disappear too, so
      // their references are not redirected. Example: a door whose parent room is in delObjs
      // matches even if the door itself was not selected.
      Predicate<Object> isMarkedForDeletion = (Object start) -> {
        for (Object o = start; o != null; o = md.hierarchy.getParent(o)) {
          if (delInfo.delObjs().contains(o)) {
            return true;
          }
        }
        return false;
      };

      // a dependency whose reference must be restored on undo
      record RestoreInfo(Object src, IDirectDependent<MerlinData> callback, IMerlinObj ref) {}

      // Records compare by value, so the set drops duplicate source/callback/reference triples.
      // Insertion order keeps the undo entries in a fixed order.
      Set<RestoreInfo> toRestore = new LinkedHashSet<>();
      for (Map.Entry<IMerlinObj, IMerlinObj> entry : delInfo.replacements().entrySet()) {
        IMerlinObj refObj = entry.getKey();
        Set<Dependency<MerlinData,? extends IDirectDependent<MerlinData>,? super Object,? super IMerlinObj>> dependents = delInfo.deps().getDependents(refObj);
        for (Dependency<MerlinData,? extends IDirectDependent<MerlinData>,? super Object,? super IMerlinObj> dep : dependents) {
          if (dep.callback != null && !isMarkedForDeletion.test(dep.source) && dep.supportsReplacement()) {
            toRestore.add(new RestoreInfo(dep.source, dep.callback, refObj));
          }
        }
      }
      // Every restore entry is inserted before any replacement runs, so each entry captures the
      // original reference.
      toRestore.forEach(info -> info.callback.replDep().insertUndoEntry(md, info.src, info.ref));

      for (Map.Entry<IMerlinObj, IMerlinObj> entry : delInfo.replacements().entrySet()) {
        Set<Dependency<MerlinData,? extends IDirectDependent<MerlinData>,? super Object,? super IMerlinObj>> dependents = delInfo.deps().getDependents(entry.getKey());
        for (Dependency<MerlinData,? extends IDirectDependent<MerlinData>,? super Object,? super IMerlinObj> dep : dependents) {
          if (dep.callback != null && !isMarkedForDeletion.test(dep.source)) {
            // A surviving dependent that cannot be redirected is expected to be a contained-by
            // link, and it is left untouched.
            assert dep.supportsReplacement() || dep.link() == DLink.CONTAINED_BY;
            if (dep.supportsReplacement()) {
              dep.replaceDependency(md, entry.getKey(), entry.getValue());
            }
          }
        }
      }

      // Objects without an entry point are skipped. For the rest, the undo entry is inserted
      // before ep.delete, while the object is still in the model. Indexed objects get an insert
      // entry and the others an add entry.
      for (IMerlinObj obj : delInfo.delObjs()) {
        EntryPoint<IMerlinObj> ep = EntryPointFactory.get(obj);
        if (ep == null) {
          continue;
        }
        if (ep.isIndexed(md, obj)) {
          Undo.insertUndoEntry_insert(md, obj);
        } else {
          Undo.insertUndoEntry_add(md, obj);
        }
        ep.delete(md, obj);
      }
    }

    private void restoreSelection(Collection<? extends IMerlinObj> objs) {
      // The current selection is saved in an undo entry before it is cleared, so undoing the
      // delete brings it back.
      Undo.insertUndoEntry_restoreSelection(md);
      md.selection.clear();
    }
  }
}
