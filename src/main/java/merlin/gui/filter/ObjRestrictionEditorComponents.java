package merlin.gui.filter;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;
import merlin.gui.guiUtil.ScenarioComp;
import merlin.util.MerlinUtil;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Pair;

/**
 * One row of a form that restricts objects of a class: a label, a mode, and, in the list mode,
 * objects listed and whether they are the only ones (accepted) or all but them.
 */
public class ObjRestrictionEditorComponents<ModeT, T> {
  /** What the row holds. */
  public static class Data<ModeT, T> {
    public final ModeT mode;
    public final boolean accepted;
    public final List<T> objs;

    public Data(ModeT mode, boolean accepted, List<T> objs) {
      this.mode = mode;
      this.accepted = accepted;
      this.objs = objs;
    }
  }

  public final guiComboBox<ModeT> d_modeCB;
  protected final Class<T> clazz;
  private final ScenarioComp<guiLabel> d_label;
  private final ObjChooser<T> d_chooser;
  private final guiComboBox<Boolean> d_acceptCB;
  private final guiPanel d_listPnl = new guiPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
  private final ModeT d_listMode;
  private final ModeT[] d_modes;

  /**
   * @param listMode the mode in which the list applies
   * @param modes the modes offered, the one taken for no value first
   */
  @SuppressWarnings("unchecked")
  public ObjRestrictionEditorComponents(ScenarioComp<guiLabel> label, Class<?> clazz, ObjChooser<T> chooser, Function<ModeT, Pair<String, String>> modeFmt,
      ModeT listMode, ModeT[] modes) {
    d_label = label;
    this.clazz = (Class<T>) clazz;
    d_chooser = chooser;
    d_listMode = listMode;
    d_modes = modes;
    d_modeCB = guiUtil.newCombo(modeFmt, modes);
    d_acceptCB = guiUtil.newCombo(b -> new Pair<>(b ? Intl.intl("Only Those Listed") : Intl.intl("All but Those Listed"), null), new Boolean[] { true, false });
    d_listPnl.add(d_acceptCB);
    d_listPnl.add(d_chooser);
    d_listPnl.setVisible(Arrays.asList(modes).contains(listMode));
    d_modeCB.addItemListener(e -> updateEnabled());
    updateEnabled();
  }

  /** A button that shows the objects listed and lets the user choose them among those of clazz below root that pass filter. */
  protected static <T> ObjChooser<T> newChooser(MerlinData md, String lbl, Class<?> clazz, Composite<? extends ICompElement> root, Predicate<? super IMerlinObj> filter) {
    return new ObjChooser<>(lbl, () -> root == null ? List.of() : root.flatten(IMerlinObj.class, o -> clazz.isInstance(o) && filter.test(o)));
  }

  private void updateEnabled() {
    boolean list = d_modeCB.getSelectedItem() == d_listMode;
    d_acceptCB.setEnabled(list);
    d_chooser.setEnabled(list);
  }

  /** Runs r after each change the user makes to the row. */
  public void onChange(Runnable r) {
    d_modeCB.addItemListener(e -> r.run());
    d_acceptCB.addItemListener(e -> r.run());
    d_chooser.addPropertyChangeListener("value", e -> r.run());
  }

  /** Shows mode, the first mode when null, and the objects. */
  public void load(ModeT mode, boolean accepted, Collection<? extends T> objs) {
    d_modeCB.setSelectedItem(mode != null ? mode : d_modes[0]);
    d_acceptCB.setSelectedItem(accepted);
    d_chooser.setObjs(objs);
    updateEnabled();
  }

  public Data<ModeT, T> save() {
    return new Data<>(d_modeCB.getSelectedItem(), d_acceptCB.getSelectedItem(), d_chooser.getObjs());
  }

  /** Refuses a list of the objects to use that is empty. */
  public boolean validateData(Component parent, boolean showWarn, boolean allowModify) {
    if (d_modeCB.getSelectedItem() == d_listMode && d_acceptCB.getSelectedItem() && d_chooser.getObjs().isEmpty()) {
      if (showWarn) {
        JOptionPane.showMessageDialog(parent, String.format(Intl.intl("Choose the %s to use, or another mode."), d_chooser.d_title),
            Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
      }
      return false;
    }
    return true;
  }

  /** Adds the row to panel, whose layout is a MigLayout or, made so if need be, a GridBagLayout. */
  public void addToLayout(guiPanel panel) {
    if (panel.getLayout() instanceof MigLayout) {
      panel.add(d_label, "newline");
      panel.add(d_modeCB);
      panel.add(d_listPnl);
      return;
    }
    if (!(panel.getLayout() instanceof GridBagLayout)) {
      panel.setLayout(new GridBagLayout());
    }
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(2, 4, 2, 4);
    panel.add(d_label, c);
    panel.add(d_modeCB, c);
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.weightx = 1;
    panel.add(d_listPnl, c);
  }

  public void addToLayout(GridBagHelper gb) {
    gb.addRow(d_label, d_modeCB, d_listPnl);
  }

  /** The mode and the list, without the label. */
  protected void addFields(guiPanel panel) {
    panel.add(d_modeCB);
    panel.add(d_listPnl);
  }

  /** A button that shows the objects listed; clicking it chooses them in a dialog. */
  public static class ObjChooser<T> extends HTMLBtn implements Modifiable {
    private static final long serialVersionUID = 1L;
    private final String d_title;
    private final Supplier<List<T>> d_candidates;
    private List<T> d_objs = new ArrayList<>();
    private boolean d_modified;

    @SuppressWarnings("unchecked")
    protected ObjChooser(String title, Supplier<List<IMerlinObj>> candidates) {
      super("");
      d_title = title;
      d_candidates = () -> (List<T>) candidates.get();
      setObjs(List.of());
      addActionListener(e -> choose());
    }

    private void choose() {
      JList<T> list = new JList<>(new Vector<>(d_candidates.get()));
      list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      list.setVisibleRowCount(10);
      for (T obj : d_objs) {
        int i = d_candidates.get().indexOf(obj);
        list.addSelectionInterval(i, i);
      }
      guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), String.format(Intl.intl("Choose %s"), d_title), guiDialog.OK | guiDialog.CANCEL);
      dlg.getDialogPane().add(new JScrollPane(list));
      if (dlg.doModal() == guiDialog.OK && !list.getSelectedValuesList().equals(d_objs)) {
        setObjs(list.getSelectedValuesList());
        d_modified = true;
      }
    }

    public List<T> getObjs() {
      return d_objs;
    }

    public void setObjs(Collection<? extends T> objs) {
      List<T> old = d_objs;
      d_objs = new ArrayList<>(objs);
      List<String> names = d_objs.stream().map(MerlinUtil::getName).toList();
      setText(names.isEmpty() ? Intl.intl("&lt;none&gt;") : String.join(", ", names));
      firePropertyChange("value", old, d_objs);
    }

    @Override
    public boolean isModified() {
      return d_modified;
    }

    @Override
    public void setModified(boolean modified) {
      d_modified = modified;
    }
  }
}
