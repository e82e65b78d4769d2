package merlin.gui;

import java.awt.Component;
import java.util.List;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.data.MerlinData;

import thunderheadeng.gui.guiComboBox;

/** A choice among model objects; null, when offered, shows under its own name. */
public class MerlinComboBox<T> extends guiComboBox<T> {
  private static final long serialVersionUID = 1L;
  private String d_nullName;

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

  /** Offers null first, shown as name. */
  public void setNullName(String name) {
    d_nullName = name;
    insertItemAt(null, 0);
  }
}
