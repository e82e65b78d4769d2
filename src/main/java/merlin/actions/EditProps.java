/*
 * A modal dialog built from one Kind. It lists the objects of that kind under its root and shows
 * the editor for d_current beside the list. Every change of the shown object goes through select,
 * which commits pending edits first and may refuse the switch. New and Rename change the model
 * under a write lock between Undo.begin and Undo.end, each with a hand-made reversible entry.
 * Delete goes through Delete.uiDelete, and then the list is rebuilt from the model. Edits still
 * pending when OK is pressed are committed by edit after doModal returns.
 */
package merlin.actions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.gui.OccGroupsPanel;
import merlin.gui.ProfilesPanel;
import merlin.gui.VehicleShapePanel;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

/**
 * The objects of one kind in a list, with the kind's editor beside it for the one selected. New,
 * Rename... and Delete... change the model at once, each as an undo step of its own; the edits of
 * an object are committed, as one undo step, when another is selected and on OK.
 */
public class EditProps<T extends NamedMerlinObj> extends guiDialog {
  private static final long serialVersionUID = 1L;

  /** A kind of object: where they are kept, how a new one is made, and its editor. */
  private record Kind<T>(String title, String typeName, Class<T> type, Function<MerlinData, Composite<ICompElement>> root, Function<String, T> factory,
      Function<JFrame, IEditor<? super T>> editor) {
  }

  /**
   * Each Kind's factory is given a free name built by newObj, and its editor is built once per
   * dialog from the program's active frame.
   */
  private static final Kind<OccProfile> PROFILES = new Kind<>(Intl.intl("Profiles"), Intl.intl("Profile"), OccProfile.class, md -> md.profiles,
      OccProfile::new, ProfilesPanel::new);
  private static final Kind<OccGroupObj> GROUPS = new Kind<>(Intl.intl("Movement Groups"), Intl.intl("Movement Group"), OccGroupObj.class,
      md -> md.occGroups, OccGroupObj::new, f -> new OccGroupsPanel(f, false));
  private static final Kind<OccGroupTypeObj> TEMPLATES = new Kind<>(Intl.intl("Movement Group Templates"), Intl.intl("Movement Group Template"),
      OccGroupTypeObj.class, md -> md.occGroupTypes, OccGroupTypeObj::new, f -> new OccGroupsPanel(f, true));
  private static final Kind<VehicleShape> SHAPES = new Kind<>(Intl.intl("Vehicle Shapes"), Intl.intl("Vehicle Shape"), VehicleShape.class,
      md -> md.vehicleShapes, VehicleShape::new, f -> new VehicleShapePanel());

  public static final UIHook UI_HOOK_PROFILES = new UIHook((app, md) -> edit(app, md, PROFILES, null), Intl.intl("&Profiles...,-,Edit the occupant profiles"));
  public static final UIHook UI_HOOK_GROUPS = new UIHook((app, md) -> edit(app, md, GROUPS, null), Intl.intl("Movement &Groups...,-,Edit the movement groups"));
  public static final UIHook UI_HOOK_GROUP_TEMPLATES = new UIHook((app, md) -> edit(app, md, TEMPLATES, null),
      Intl.intl("Movement Group &Templates...,-,Edit the templates of movement groups"));
  public static final UIHook UI_HOOK_VEHICLE_SHAPES = new UIHook((app, md) -> edit(app, md, SHAPES, null),
      Intl.intl("&Vehicle Shapes...,-,Edit the shapes of occupants that are vehicles"));

  private final MerlinApp d_app;
  private final MerlinData d_md;
  private final Kind<T> d_kind;
  private final IEditor<? super T> d_editor;
  private final guiPanel d_panel;
  private final DefaultListModel<T> d_listModel = new DefaultListModel<>();
  private final JList<T> d_list = new JList<>(d_listModel);
  /**
   * The object whose values the editor panel shows; null when none is shown.
   */
  private T d_current;
  /**
   * True while the code itself changes the list selection, so the selection listener ignores those
   * changes instead of calling select again.
   */
  private boolean d_listing;

  /** Edits the vehicle shapes, shape selected. */
  public static void editVehicleShapes(MerlinApp app, MerlinData md, Optional<VehicleShape> shape) {
    edit(app, md, SHAPES, shape.orElse(null));
  }

  /** @param sel the object selected first; null for the first of the model's selection, or the first of all */
  private static <T extends NamedMerlinObj> void edit(MerlinApp app, MerlinData md, Kind<T> kind, T sel) {
    EditProps<T> dlg = new EditProps<>(app, md, kind);
    List<T> selected = md.selection.getSelected(kind.type());
    // The first shown object is the argument, else the first object of that type in the model's
    // selection, else the first listed object. If the list is empty, nothing is shown.
    dlg.select(sel != null ? sel : !selected.isEmpty() ? selected.get(0) : dlg.d_listModel.isEmpty() ? null : dlg.d_listModel.get(0));
    // OK has checked the entries already.
    if (dlg.doModal() == OK && dlg.d_current != null && dlg.d_panel.isModified()) {
      // Pending edits are committed only when OK closed the dialog, an object is shown and the
      // panel reports changes. On Cancel they are dropped.
      dlg.d_editor.commit(dlg.d_current);
    }
  }

  private EditProps(MerlinApp app, MerlinData md, Kind<T> kind) {
    super(owner(app), kind.title(), OK | CANCEL);
    d_app = app;
    d_md = md;
    d_kind = kind;
    d_editor = kind.editor().apply(app.getActiveFrame());
    d_panel = d_editor.getEditorPanel();
    d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    d_list.addListSelectionListener(e -> {
      // Adjusting events are skipped, so a mouse drag over the list commits at most once, when the
      // selection settles.
      if (!d_listing && !e.getValueIsAdjusting()) {
        select(d_list.getSelectedValue());
      }
    });
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
    buttons.add(button(Intl.intl("New"), this::newObj));
    buttons.add(button(Intl.intl("Rename..."), this::rename));
    buttons.add(button(Intl.intl("Delete..."), this::delete));
    JPanel left = new JPanel(new BorderLayout(0, 4));
    JScrollPane scroll = new JScrollPane(d_list);
    scroll.setPreferredSize(new Dimension(200, 300));
    left.add(scroll, BorderLayout.CENTER);
    left.add(buttons, BorderLayout.SOUTH);
    getDialogPane().setLayout(new BorderLayout(8, 0));
    getDialogPane().add(left, BorderLayout.WEST);
    getDialogPane().add(d_panel, BorderLayout.CENTER);
    // d_current is still null here, so the list starts with nothing selected until edit calls
    // select.
    relist();
  }

  /** The window in front, which the dialog then stays in front of. */
  private static Window owner(MerlinApp app) {
    Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    return w != null ? w : app.getActiveFrame();
  }

  private static JButton button(String text, Runnable action) {
    JButton b = new JButton(text);
    b.addActionListener(e -> action.run());
    return b;
  }

  private void relist() {
    d_listing = true;
    d_listModel.clear();
    d_kind.root().apply(d_md).flatten(d_kind.type()).forEach(d_listModel::addElement);
    // The list is rebuilt from the model in flatten order, and the shown object is selected again.
    // d_listing keeps that selection from re-entering select.
    d_list.setSelectedValue(d_current, true);
    d_listing = false;
  }

  /** Commits the edits of the object shown, then shows obj; stays on the object shown when its edits are refused. */
  private void select(T obj) {
    if (obj != d_current && !commitCurrent()) {
      // When the pending edits fail validation, the switch is cancelled: the rest of the method
      // shows d_current again and moves the list selection back to it.
      obj = d_current;
    }
    d_current = obj;
    d_editor.init(obj);
    boolean shown = d_panel.isVisible();
    d_panel.setEnabled(obj != null);
    d_panel.setVisible(obj != null);
    // The dialog is packed only when the panel goes from hidden to shown while the dialog is on
    // screen, so it grows to fit the editor.
    if (!shown && obj != null && isShowing()) {
      pack();
    }
    d_listing = true;
    d_list.setSelectedValue(obj, true);
    d_listing = false;
  }

  /** Commits the edits of the object shown, if any; false when they are refused. */
  private boolean commitCurrent() {
    if (d_current == null || !d_panel.isModified()) {
      return true;
    }
    // Passing true shows the panel's warnings. A false result leaves the edits uncommitted and the
    // caller stays on the object.
    if (!d_panel.validateData(true, true)) {
      return false;
    }
    d_editor.commit(d_current);
    return true;
  }

  @Override
  public boolean validateData(boolean showWarn, boolean allowModify) {
    // The dialog's own check passes when no object is shown or nothing changed. Otherwise the
    // panel decides.
    return d_current == null || !d_panel.isModified() || d_panel.validateData(showWarn, allowModify);
  }

  private void newObj() {
    if (!commitCurrent()) {
      return;
    }
    Composite<ICompElement> root = d_kind.root().apply(d_md);
    String name;
    // Takes the first free number: with Profile 1 and Profile 3 taken, the new object is named
    // Profile 2.
    for (int i = 1;; i++) {
      name = d_kind.typeName() + " " + i;
      if (!nameTaken(name)) {
        break;
      }
    }
    T obj = d_kind.factory().apply(name);
    try (MerlinData.WriteLock lock = d_md.lockWrite()) {
      Undo.begin(String.format(Intl.intl("New %s"), d_kind.typeName()));
      root.add(obj);
      // The undo entry is the removal of the object just added. It is recorded inside the same
      // begin/end pair, under the write lock, so the add is one undo step.
      Undo.insertEntry(removal(root, obj));
      Undo.end(d_md);
    }
    // The previous object was already committed above. Clearing d_current keeps select from
    // committing it again and lets relist select nothing.
    d_current = null;
    relist();
    select(obj);
  }

  private boolean nameTaken(String name) {
    // Names are compared exactly, case included, against every object of the kind under the root.
    return d_kind.root().apply(d_md).flatten(d_kind.type()).stream().anyMatch(o -> o.getName().equals(name));
  }

  private static Undo.IUndoEntry removal(Composite<ICompElement> root, ICompElement obj) {
    // Applying the entry removes obj and returns its inverse. That inverse adds obj back and
    // returns a fresh removal, so undo and redo can alternate any number of times.
    return md -> {
      root.remove(obj);
      return md2 -> {
        root.add(obj);
        return removal(root, obj);
      };
    };
  }

  private void rename() {
    if (d_current == null || !commitCurrent()) {
      return;
    }
    String name = (String) JOptionPane.showInputDialog(this, Intl.intl("Name:"), Intl.intl("Rename"), JOptionPane.PLAIN_MESSAGE, null, null, d_current.getName());
    // Nothing happens on Cancel (null), a blank name, or a name that is unchanged once trimmed.
    if (name == null || name.isBlank() || name.trim().equals(d_current.getName())) {
      return;
    }
    if (nameTaken(name.trim())) {
      JOptionPane.showMessageDialog(this, String.format(Intl.intl("Another %s is named %s."), d_kind.typeName(), name.trim()), Intl.intl("Rename"),
          JOptionPane.ERROR_MESSAGE);
      return;
    }
    try (MerlinData.WriteLock lock = d_md.lockWrite()) {
      Undo.begin(Intl.intl("Rename"));
      // The entry captures the old name before setName runs, so undoing restores it.
      Undo.insertEntry(renaming(d_current, d_current.getName()));
      d_current.setName(name.trim());
      Undo.end(d_md);
    }
    relist();
    // The editor is set up again so it shows the new name.
    d_editor.init(d_current);
  }

  private static Undo.IUndoEntry renaming(NamedMerlinObj obj, String name) {
    return md -> {
      // Captures the name obj has at the moment of applying, so each applied entry returns the
      // entry that reverses it.
      Undo.IUndoEntry back = renaming(obj, obj.getName());
      obj.setName(name);
      return back;
    };
  }

  private void delete() {
    if (d_current == null || !commitCurrent()) {
      return;
    }
    Delete.uiDelete(d_app, d_md, List.of(d_current), true);
    T old = d_current;
    relist();
    // Whether the object went is read from the rebuilt list, not from uiDelete. If it is still
    // listed, it stays shown.
    if (!d_listModel.contains(old)) {
      // Clearing d_current first keeps select from trying to commit edits to the deleted object.
      d_current = null;
      select(d_listModel.isEmpty() ? null : d_listModel.get(0));
    }
  }
}
