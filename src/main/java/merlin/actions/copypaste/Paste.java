/*
 * Pastes in two phases. Under the read lock it deserializes fresh copies and asks each copy's
 * handler for placement hints before anything changes. Under the write lock and inside one undo
 * step, it snapshots the selection and the model, hands each copy to its handler, warns of pasted
 * occupants outside every room, and selects what was pasted. s_pasteCount is reset by copied() and
 * raised by each paste, so the geometry offsets grow from one paste to the next. Warnings from
 * both phases are shown together once the locks are released.
 */
package merlin.actions.copypaste;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.tag.Tag;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Warning;

/**
 * Edit > Paste: puts new copies of what Edit > Copy kept into the model, each through the first
 * handler that takes it, in one undo step, and selects them.
 */
public class Paste extends AMerlinOp {
  /**
   * getHandler takes the first handler that matches, so an object that several handlers take goes
   * to the earliest one in this list.
   */
  private static final List<PasteHandler> HANDLERS = List.of(
      new FloorPasteHandler(), new OccSourceObjPasteHandler(), new GeomPasteHandler(),
      // the plain groups and the tags; the names of profiles and tags are kept unique
      new DefaultPasteHandler(Composite.class, Set.of(OccProfile.class, Tag.class), CopyPasteUtil.DEFAULT_NAME_GEN));

  public static final UIHook UI_HOOK = new UIHook(new Paste(), Intl.intl("&Paste,-,Paste the copied objects"));

  /** The pastes of the current copy, this one included while it runs. */
  private static int s_pasteCount;

  private Paste() {
    // Stays off until copied() turns it on; Copy turns it off again when a model is loaded.
    setEnabled(false);
  }

  static PasteHandler getHandler(Copy.Copied c) {
    // Copy.copyable keeps only the copies for which this finds a handler.
    return HANDLERS.stream().filter(h -> h.isHandlerFor(c.obj(), c.rootClassName())).findFirst().orElse(null);
  }

  static int getPasteCount() {
    // CopyPasteUtil.getGeomPasteHints multiplies this by the step: the first paste after a copy
    // moves geometry 1 m along x and y, and the second moves it 2 m.
    return s_pasteCount;
  }

  /** Told by Copy of a new copy. */
  static void copied() {
    s_pasteCount = 0;
    UI_HOOK.setEnabled(true);
  }

  @Override
  public void run(MerlinApp app, MerlinData md) {
    if (!Copy.hasCopies()) {
      return;
    }
    List<Warning> warnings = new ArrayList<>();
    List<Copy.Copied> copies;
    List<PasteHints> hints = new ArrayList<>();
    // It is raised before the hints are read, so even the first paste lands one step away from the
    // original.
    s_pasteCount++;
    try (MerlinData.ReadLock lock = md.lockRead()) {
      // Each call deserializes new objects, so pasting twice adds distinct objects.
      copies = Copy.getCopies(md, warnings::add);
      copies.forEach(c -> hints.add(getHandler(c).getPasteHints(md, c.obj())));
    }
    // Every object inside the copies; handlers test against this set through isPasteObj.
    Set<Object> inPaste = MerlinUtil.flatten(copies.stream().map(Copy.Copied::obj).toList(), Object.class);
    Set<IDomainObject> pasted = new LinkedIdentityHashSet<>();
    try (MerlinData.WriteLock lock = md.lockWrite()) {
      Undo.begin(Intl.intl("Paste"));
      try {
        Undo.insertUndoEntry_restoreSelection(md);
        // Both entries capture the state before any handler runs, so undo puts the model back
        // without each handler recording its own changes.
        Undo.insertEntry(restoreModel(md));
        for (int i = 0; i < copies.size(); i++) {
          Copy.Copied c = copies.get(i);
          getHandler(c).pasteApply(md, app, inPaste::contains, c.obj(), c.rootClassName(), hints.get(i), pasted::add,
                                   CopyPasteUtil.getDefaultRoot(md, c.obj(), c.rootClassName()), warnings::add);
        }
        List<EgressRoom> rooms = md.floors.flatten(EgressRoom.class);
        for (EgressAgent occ : MerlinUtil.flatten(pasted, EgressAgent.class)) {
          if (!occ.findRoom(rooms)) {
            warnings.add(new Warning(occ.getName() + Intl.intl(" stands in no room.")));
          }
        }
        md.selection.set(pasted);
      } finally {
        // It runs in finally so the undo nesting depth stays balanced when a handler throws;
        // without it, later steps would nest into this one.
        Undo.end(md);
      }
    }
    if (!warnings.isEmpty()) {
      JOptionPane.showMessageDialog(app.getActiveFrame(), warnings.stream().map(Warning::getMessage).collect(Collectors.joining("\n")),
                                    Intl.intl("Paste"), JOptionPane.WARNING_MESSAGE);
    }
  }

  /**
   * On undo, gives every group the members it has now, every room its outline and every occupant
   * its place, which a paste replaces and never changes in place.
   */
  @SuppressWarnings("unchecked")
  private static Undo.IUndoEntry restoreModel(MerlinData md) {
    Map<Composite<ICompElement>,List<ICompElement>> members = new IdentityHashMap<>();
    // List.copyOf keeps this snapshot unchanged by the inserts the paste makes.
    for (Composite<ICompElement> group : MerlinUtil.flatten(md.getChildren(), Composite.class)) {
      members.put(group, List.copyOf(group.getMembers()));
    }
    Map<EgressRoom,Point3d[]> outlines = new IdentityHashMap<>();
    md.floors.flatten(EgressRoom.class).forEach(r -> outlines.put(r, r.getOutline()));
    Map<EgressAgent,OccLocation> places = new IdentityHashMap<>();
    md.agents.flatten(EgressAgent.class).forEach(occ -> places.put(occ, occ.getLocation()));
    return m -> {
      // The entry for redo is taken first, while the model still holds the pasted state.
      Undo.IUndoEntry back = restoreModel(m);
      members.forEach((group, list) -> {
        // Only groups that differ are rebuilt by removing every member and adding the saved ones
        // back in order. For example, a group that went from [A, B] to [A, P, B] comes back as [A,
        // B].
        if (!group.getMembers().equals(list)) {
          List.copyOf(group.getMembers()).forEach(group::remove);
          list.forEach(group::add);
        }
      });
      outlines.forEach(EgressRoom::setOutline);
      places.forEach(EgressAgent::setLocation);
      return back;
    };
  }
}
