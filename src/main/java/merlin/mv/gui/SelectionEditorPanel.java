package merlin.mv.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.actions.MerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.Selection;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.property.IDisplayProp;
import merlin.data.scenario.ScenarioUtil;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The editor beside the model tree: it binds the panels of the occupant editor (OccEditorPanel) to
 * the occupants selected, those in selected groups included, and passes the model's changes on.
 */
public class SelectionEditorPanel extends guiPanel implements IEventObserver {
  private static final long serialVersionUID = 1L;
  private final MerlinData d_md;
  private final List<EditorPanel> d_panels;
  private final guiLabel d_title = new guiLabel("");
  private Collection<ICompElement> d_bound = List.of();

  public SelectionEditorPanel(MerlinData md) {
    d_md = md;
    d_panels = new OccEditorPanel(md).getPanels();
    setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    GridBagHelper gb = new GridBagHelper(this);
    gb.addRow(d_title);
    for (EditorPanel p : d_panels) {
      gb.addFilledRow(new JSeparator());
      gb.addRow(p);
    }
    gb.finalizeRows();
    md.getEvents().addObserver(this);
    rebind();
  }

  @Override
  public void update(Events events) {
    if (events.getEvents(Selection.class).containsChange(Selection.CHANGED)) {
      rebind();
    } else if (!d_bound.isEmpty()) {
      d_panels.forEach(p -> p.update(events));
    }
  }

  private void rebind() {
    List<ICompElement> occs = new ArrayList<>(d_md.selection.flatten(EgressAgent.class));
    if (!d_bound.isEmpty()) {
      d_panels.forEach(EditorPanel::release);
    }
    d_bound = occs;
    if (!occs.isEmpty()) {
      d_panels.forEach(p -> p.bind(occs));
    }
    for (Component c : getComponents()) {
      if (c instanceof EditorPanel || c instanceof JSeparator) {
        c.setVisible(!occs.isEmpty());
      }
    }
    d_title.setText(occs.isEmpty() ? Intl.intl("Select occupants to edit them.")
        : occs.size() == 1 ? MerlinUtil.getName(occs.get(0)) : String.format(Intl.intl("%d occupants"), occs.size()));
    revalidate();
    repaint();
  }

  /** A panel of controls, each connected to a property of the objects bound to the panel. */
  public abstract static class EditorPanel extends guiPanel {
    private static final long serialVersionUID = 1L;
    private final List<IPropConnection> d_conns = new ArrayList<>();
    private Collection<ICompElement> d_objs = List.of();

    public void addConnection(IPropConnection conn) {
      d_conns.add(conn);
    }

    /** The controls show the values of objs, and what the user does to them is done to objs. */
    public void bind(Collection<ICompElement> objs) {
      d_objs = objs;
      d_conns.forEach(c -> c.bind(objs));
      repaint();
    }

    /** Applies the edits not yet applied to the objects bound, then lets them go. */
    public void release() {
      d_conns.forEach(IPropConnection::commit);
      d_objs = List.of();
      d_conns.forEach(c -> c.bind(d_objs));
    }

    /** The model changed: the controls show the values of the objects again, but for a field being edited. */
    public void update(Events events) {
      d_conns.stream().filter(c -> !(c instanceof ValueFieldConn<?> v && v.getControl().isModified())).forEach(c -> c.bind(d_objs));
      repaint();
    }

    public Collection<ICompElement> getObjs() {
      return d_objs;
    }
  }

  /** Joins a control to a property of the objects bound. */
  public interface IPropConnection {
    /** Shows the value of objs in the control. */
    void bind(Collection<ICompElement> objs);

    /** Applies a change of the control to the objects bound. */
    void commit();
  }

  /**
   * Joins one control to a property. A live connection applies each change of the control at once;
   * another one when it is committed.
   */
  public abstract static class ASinglePropConnection<C extends JComponent> implements IPropConnection {
    private final IObjectProp<?, ?> d_prop;
    private final C d_control;
    private Collection<? extends ICompElement> d_objs = List.of();
    private boolean d_live = true;
    private boolean d_loading;
    private boolean d_changed;
    /** The name of the undo step of a change. */
    protected String d_undoName = Intl.intl("Edit Properties");

    protected ASinglePropConnection(IObjectProp<?, ?> prop, C control) {
      d_prop = prop;
      d_control = control;
    }

    public C getControl() {
      return d_control;
    }

    public void setLive(boolean live) {
      d_live = live;
    }

    protected boolean isLive() {
      return d_live;
    }

    /** Applies the control's value to objs. */
    public abstract void setProp(Object prop, Collection<? extends ICompElement> objs, C control);

    /** Shows the value of objs in the control. */
    public abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs, C control);

    @Override
    public void bind(Collection<ICompElement> objs) {
      d_objs = objs;
      initFromProp();
    }

    public void initFromProp() {
      d_loading = true;
      try {
        initFromProp(d_prop, d_objs, d_control);
      } finally {
        d_loading = false;
      }
      d_changed = false;
    }

    /** The user changed the control. */
    protected void onControlChanged() {
      if (!d_loading) {
        d_changed = true;
        if (d_live) {
          apply();
        }
      }
    }

    @Override
    public void commit() {
      if (d_changed || isModified(d_control)) {
        apply();
      }
    }

    private void apply() {
      d_changed = false;
      setModified(d_control, false);
      if (!d_objs.isEmpty()) {
        setProp(d_prop, d_objs, d_control);
      }
    }

    protected boolean isModified(JComponent comp) {
      return comp instanceof Modifiable m && m.isModified();
    }

    protected void setModified(JComponent comp, boolean modified) {
      if (comp instanceof Modifiable m) {
        m.setModified(modified);
      }
    }

    /** The value of the objects, or null when they differ or have no such property. */
    protected Object getValue(Object prop, Collection<? extends ICompElement> objs) {
      Object value = ((IObjectProp<ICompElement, ?>) prop).get(MerlinApp.getApp().getData(), objs);
      return value == ICompElement.NON_UNIFORM || value == ICompElement.NOT_SUPPORTED ? null : value;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected void setValue(Object prop, Collection<? extends ICompElement> objs, Object value) {
      if (value != null) {
        setPropRecursive(d_undoName, (IObjectProp) prop, objs, value);
      } else {
        initFromProp();
      }
    }
  }

  /** A check box; semi-checked when the objects differ. */
  public static class BoolPropConnection extends ASinglePropConnection<guiMultiStateCheckBox> {
    public BoolPropConnection(IObjectProp<ICompElement, Boolean> prop, guiMultiStateCheckBox checkBox) {
      super(prop, checkBox);
      d_undoName = Intl.intl("Customize");
      checkBox.addItemListener(e -> onControlChanged());
    }

    @Override
    public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiMultiStateCheckBox checkBox) {
      Object value = ((IObjectProp<ICompElement, ?>) prop).get(MerlinApp.getApp().getData(), objs);
      checkBox.setSelected(Boolean.TRUE.equals(value));
      checkBox.setSemi(value == ICompElement.NON_UNIFORM);
      checkBox.setModified(false);
    }

    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs, guiMultiStateCheckBox checkBox) {
      setValue(prop, objs, checkBox.isSelected());
    }
  }

  /** A choice; none is chosen when the objects differ. */
  public static class ComboPropConn<T> extends ASinglePropConnection<guiComboBox<T>> implements IEventObserver {
    public ComboPropConn(IObjectProp<?, ?> prop, guiComboBox<T> combo) {
      super(prop, combo);
      combo.addItemListener(e -> {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          onControlChanged();
        }
      });
    }

    public ComboPropConn(String undoName, IObjectProp<?, ?> prop, guiComboBox<T> combo) {
      this(prop, combo);
      d_undoName = undoName;
    }

    @Override
    public void update(Events events) {
      initFromProp();
    }

    @Override
    public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> combo) {
      Object value = getValue(prop, objs);
      combo.setSelectedItem(value);
      if (!Objects.equals(combo.getSelectedItem(), value)) {
        combo.setSelectedIndex(-1);
      }
      combo.setModified(false);
    }

    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> combo) {
      setValue(prop, objs, combo.getSelectedItem());
    }
  }

  /**
   * A value field; empty when the objects differ. A live one applies an edit on Enter or when it
   * loses the focus, and refuses an invalid value: it tells why and shows the objects' value again.
   */
  public static class ValueFieldConn<T> extends ASinglePropConnection<ValueField<T>> {
    public ValueFieldConn(IObjectProp<?, ?> prop, ValueField<T> field) {
      super(prop, field);
      field.addActionListener(e -> edited());
      field.addFocusListener(new FocusAdapter() {
        @Override
        public void focusLost(FocusEvent e) {
          if (!e.isTemporary()) {
            edited();
          }
        }
      });
    }

    /** A live field applies an edit not yet applied as Enter does. */
    @Override
    public void commit() {
      if (isLive()) {
        edited();
      } else {
        super.commit();
      }
    }

    private void edited() {
      if (isLive() && getControl().isModified()) {
        if (getControl().validateData(true, true)) {
          onControlChanged();
        } else {
          initFromProp();
        }
      }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void initFromProp(Object prop, Collection<? extends ICompElement> objs, ValueField<T> field) {
      field.setValue((T) getValue(prop, objs));
      field.setModified(false);
    }

    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs, ValueField<T> field) {
      setValue(prop, objs, field.getValue());
    }
  }

  public static class IntPropConn extends ValueFieldConn<Integer> {
    public IntPropConn(IObjectProp<ICompElement, Integer> prop, guiIntField field) {
      super(prop, field);
    }
  }

  public static class UDPropConnection extends ValueFieldConn<UnitDouble> {
    public UDPropConnection(IObjectProp<ICompElement, UnitDouble> prop, MerlinUDF field) {
      super(prop, field);
      field.setEmptyAllowed(true);
    }
  }

  /** A value editor; it shows no value (null) when the objects differ. */
  public static class ValEditorConn<T, C extends JComponent> extends ASinglePropConnection<C> {
    private final IValEditor<T> d_editor;

    /** @param overrideEnter whether Enter in the editor applies its value, rather than reach the window's default button */
    @SuppressWarnings("unchecked")
    public ValEditorConn(IObjectProp<ICompElement, T> prop, IValEditor<T> editor, boolean overrideEnter) {
      super(prop, (C) editor.getComponent());
      d_editor = editor;
      editor.addValueListener(e -> onControlChanged());
      if (overrideEnter) {
        JComponent comp = editor.getComponent();
        comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ENTER"), "applyValue");
        comp.getActionMap().put("applyValue", new AbstractAction() {
          private static final long serialVersionUID = 1L;

          @Override
          public void actionPerformed(ActionEvent e) {
            onControlChanged();
          }
        });
      }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void initFromProp(Object prop, Collection<? extends ICompElement> objs, C control) {
      d_editor.setValue((T) getValue(prop, objs));
      setModified(control, false);
    }

    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs, C control) {
      setValue(prop, objs, d_editor.getValue());
    }
  }

  /** A check box that shows the scenario's colour while the active scenario customizes prop on the panel's objects. */
  public static guiUtil.ScenarioComp<guiMultiStateCheckBox> checkBoxOverride(EditorPanel panel, String text, String tooltip, EgressAgent.AgentProfProp<?, ?, ?> prop) {
    guiUtil.ScenarioComp<guiMultiStateCheckBox> result = guiUtil.newCheckBox(text, "", () -> isActiveScenarioOverride(panel, prop));
    result.comp.setToolTipText(tooltip);
    return result;
  }

  /** The label of prop, which shows the scenario's colour while the active scenario customizes prop on the panel's objects. */
  public static Component lblOverride(EditorPanel panel, IDisplayProp<?> prop) {
    return guiUtil.lbl(prop.getNameWithColon(), prop.getDisplayDesc(), () -> isActiveScenarioOverride(panel, prop));
  }

  /** Whether the active scenario customizes prop on all the panel's objects (true), none (false), or some (null). */
  public static Boolean isActiveScenarioOverride(EditorPanel panel, Object prop) {
    return ScenarioUtil.isLabelActiveOverride(MerlinApp.getApp().getData(), panel.getObjs(), Set.of(prop));
  }

  /** Sets prop of objs, and of the objects in groups among them, to value, as one undo step. */
  public static void setPropRecursive(String undoName, IObjectProp<ICompElement, Object> prop, Collection<? extends ICompElement> objs, Object value) {
    MerlinData md = MerlinApp.getApp().getData();
    Collection<ICompElement> all = MerlinUtil.flatten(objs, ICompElement.class);
    try (MerlinData.WriteLock lock = md.lockWrite()) {
      Undo.begin(undoName);
      try {
        all.stream().filter(AMerlinObj.class::isInstance).forEach(o -> Undo.insertUndoEntry_restore(md, (AMerlinObj) o));
        prop.set(md, prop.filterObjs(all), value);
      } finally {
        Undo.end(md);
      }
    }
  }

  /**
   * Runs op as a command named opName, under the model's write lock when write is set; an error it
   * throws is shown to the user.
   *
   * @param owner the class whose command it is, unused
   */
  public static void runCommitOp(Class<?> owner, String opName, boolean write, Component source, MerlinOp op) {
    UIHook.run(source, opName, (app, md) -> {
      if (write) {
        try (MerlinData.WriteLock lock = md.lockWrite()) {
          op.run(app, md);
        }
      } else {
        op.run(app, md);
      }
    }, 0);
  }
}
