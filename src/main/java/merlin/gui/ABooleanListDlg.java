package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import merlin.Intl;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.LinkedIdentityHashSet;

/** A list of objects, each with a check box, to choose some of them. */
public abstract class ABooleanListDlg<T> extends guiDialog {
  private static final long serialVersionUID = 1L;

  private final boolean d_allowNone;
  private final List<T> d_objs = new ArrayList<>();
  private final Set<T> d_checked = new LinkedIdentityHashSet<>();
  private final Set<T> d_locked = new LinkedIdentityHashSet<>();
  private final AbstractTableModel d_model;

  /**
   * @param header the heading of the objects' column
   * @param desc the text above the list
   * @param rows how many rows show
   * @param allowNone whether OK is taken with no object checked
   * @param renderer draws the objects
   */
  protected ABooleanListDlg(Window parent, String title, String header, String desc, int rows, boolean allowNone, TableCellRenderer renderer) {
    super(parent, title, OK | CANCEL);
    d_allowNone = allowNone;
    d_model = new AbstractTableModel() {
      private static final long serialVersionUID = 1L;

      @Override
      public int getRowCount() {
        return d_objs.size();
      }

      @Override
      public int getColumnCount() {
        return 2;
      }

      @Override
      public String getColumnName(int column) {
        return column == 0 ? "" : header;
      }

      @Override
      public Class<?> getColumnClass(int column) {
        return column == 0 ? Boolean.class : Object.class;
      }

      @Override
      public boolean isCellEditable(int row, int column) {
        return column == 0 && !d_locked.contains(d_objs.get(row));
      }

      @Override
      public Object getValueAt(int row, int column) {
        return column == 0 ? d_checked.contains(d_objs.get(row)) : d_objs.get(row);
      }

      @Override
      public void setValueAt(Object value, int row, int column) {
        if (Boolean.TRUE.equals(value)) {
          d_checked.add(d_objs.get(row));
        } else {
          d_checked.remove(d_objs.get(row));
        }
        fireTableCellUpdated(row, column);
      }
    };
    JTable table = new JTable(d_model) {
      private static final long serialVersionUID = 1L;

      @Override
      public String getToolTipText(MouseEvent e) {
        int row = rowAtPoint(e.getPoint());
        return row < 0 ? null : format(d_objs.get(row));
      }
    };
    table.getColumnModel().getColumn(0).setMaxWidth(30);
    table.getColumnModel().getColumn(1).setCellRenderer(renderer);
    JScrollPane scroll = new JScrollPane(table);
    scroll.setPreferredSize(new Dimension(320, table.getRowHeight() * rows + 26));
    getDialogPane().add(new guiLabel(desc), BorderLayout.NORTH);
    getDialogPane().add(scroll, BorderLayout.CENTER);
  }

  /** The text of obj. */
  public abstract String format(T obj);

  /** The objects listed, in order. */
  public void setAvailObjs(Collection<T> objs) {
    d_objs.clear();
    d_objs.addAll(objs);
    d_model.fireTableDataChanged();
  }

  /**
   * @param selected the objects checked
   * @param locked the objects whose check box cannot be changed
   */
  public void setObjectSelectionState(Collection<T> selected, Collection<T> locked) {
    d_checked.clear();
    d_checked.addAll(selected);
    d_locked.clear();
    d_locked.addAll(locked);
    d_model.fireTableDataChanged();
  }

  /** The objects checked, in list order. */
  public Collection<T> getSelectedObjs(Class<T> type) {
    return d_objs.stream().filter(d_checked::contains).map(type::cast).toList();
  }

  @Override
  public boolean validateData(boolean showWarn, boolean allowModify) {
    if (!d_allowNone && d_checked.isEmpty()) {
      if (showWarn) {
        JOptionPane.showMessageDialog(this, Intl.intl("Check at least one."), getTitle(), JOptionPane.WARNING_MESSAGE);
      }
      return false;
    }
    return true;
  }
}
