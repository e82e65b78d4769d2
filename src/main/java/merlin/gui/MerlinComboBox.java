package merlin.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.IEventObserver;

/** A choice among model objects; null, when offered, shows under its own name. */
public class MerlinComboBox<T> extends guiComboBox<T> {
  private static final long serialVersionUID = 1L;
  private String d_nullName;
  private MerlinData d_md;
  private IEventObserver d_observer;

  /** @param type the kind of object listed */
  public MerlinComboBox(MerlinData md, Class<?> type, Function<MerlinData, List<T>> items) {
    super(items.apply(md));
    setRenderer(new DefaultListCellRenderer() {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        return super.getListCellRendererComponent(list, value == null ? d_nullName : value, index, isSelected, cellHasFocus);
      }
    });
  }

  /** A choice among every object of the type in the model, kept up to date while the box shows. */
  public MerlinComboBox(MerlinData md, Class<T> type) {
    this(md, type, m -> new ArrayList<>(MerlinUtil.flatten(m.getChildren(), type)));
    d_md = md;
    d_observer = events -> {
      if (events.getEvents(type).hasAddedObjs() || events.getEvents(type).hasRemovedObjs()
          || events.getEvents(MerlinData.class).containsChange(MerlinData.MODEL_LOADED)) {
        // A new list, with its selection made before the box takes it: the box tells of no change.
        DefaultComboBoxModel<T> items = new DefaultComboBoxModel<>();
        if (d_nullName != null) {
          items.addElement(null);
        }
        MerlinUtil.flatten(md.getChildren(), type).forEach(items::addElement);
        items.setSelectedItem(items.getIndexOf(getSelectedItem()) >= 0 ? getSelectedItem() : null);
        setModel(items);
      }
    };
  }

  @Override
  public void addNotify() {
    super.addNotify();
    if (d_observer != null) {
      d_md.getEvents().addObserver(d_observer);
    }
  }

  @Override
  public void removeNotify() {
    if (d_observer != null) {
      d_md.getEvents().removeObserver(d_observer);
    }
    super.removeNotify();
  }

  /** A choice among the objects of the type, or none, shown as emptyName. */
  public static class MerlinComboBoxWithEmptyOption<T> extends MerlinComboBox<T> {
    private static final long serialVersionUID = 1L;

    public MerlinComboBoxWithEmptyOption(MerlinData md, Class<T> type, String emptyName) {
      super(md, type);
      setNullName(emptyName);
    }
  }

  /** Offers null first, shown as name. */
  public void setNullName(String name) {
    d_nullName = name;
    insertItemAt(null, 0);
  }
}
