// Stand-in for the maker's shared library (not available): a dialog that lists warnings in a table.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import thunderheadeng.util.WarningReport;

/**
 * The buttons are given by a mask: 1 OK, 2 Yes, 4 No, 8 Cancel, 16 Close. Each closes the dialog
 * and becomes its status, but for 2, which only becomes the status: its action is the caller's.
 */
public class WarningDlg<T extends WarningReport.IWarning> extends JDialog {
    private static final long serialVersionUID = 1L;

    public enum Severity {
        ERROR, WARNING
    }

    private final WarningReport<T> d_report;
    private final AbstractTableModel d_model;
    private final JTable d_table;
    private final JLabel d_message;
    private final JPanel d_actions = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private final Map<Integer, JButton> d_buttons = new LinkedHashMap<>();
    private int d_status;

    public WarningDlg(JFrame owner, String title, String message, WarningReport<T> report, int buttonMask, Severity severity) {
        super(owner, title);
        d_report = report;
        d_model = new AbstractTableModel() {
            private static final long serialVersionUID = 1L;

            @Override
            public int getRowCount() {
                return d_report.getWarnings().size();
            }

            @Override
            public int getColumnCount() {
                return d_report.getColumnCount();
            }

            @Override
            public String getColumnName(int column) {
                return d_report.getColumnName(column);
            }

            @Override
            public Object getValueAt(int row, int column) {
                return d_report.getValue(row, column);
            }
        };
        d_table = new JTable(d_model);
        TableRowSorter<AbstractTableModel> sorter = new TableRowSorter<>(d_model);
        sorter.setSortKeys(List.of(new RowSorter.SortKey(report.getSortColumn(), SortOrder.ASCENDING)));
        d_table.setRowSorter(sorter);
        d_message = new JLabel(message, UIManager.getIcon(severity == Severity.ERROR ? "OptionPane.errorIcon" : "OptionPane.warningIcon"), JLabel.LEADING);
        d_message.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        String[] names = { "OK", "Yes", "No", "Cancel", "Close" };
        for (int i = 0; i < names.length; i++) {
            int flag = 1 << i;
            if ((buttonMask & flag) != 0) {
                JButton b = new JButton(names[i]);
                b.addActionListener(e -> {
                    d_status = flag;
                    if (flag != 2) {
                        dispose();
                    }
                });
                d_buttons.put(flag, b);
                d_actions.add(b);
            }
        }
        JScrollPane scroll = new JScrollPane(d_table);
        scroll.setPreferredSize(new Dimension(700, 200));
        add(d_message, BorderLayout.NORTH);
        add(scroll, BorderLayout.CENTER);
        add(d_actions, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /** The warnings of the selected rows, in table order. */
    public List<T> getSelectedWarnings() {
        List<T> result = new ArrayList<>();
        for (int row : d_table.getSelectedRows()) {
            result.add(d_report.getWarnings().get(d_table.convertRowIndexToModel(row)));
        }
        return result;
    }

    /** The panel of the buttons. */
    public JPanel getActionPanel() {
        return d_actions;
    }

    /** The button of the flag; null when the dialog has none. */
    public JButton getButton(int flag) {
        return d_buttons.get(flag);
    }

    public void setMessage(String message) {
        d_message.setText(message);
    }

    public JTable getTable() {
        return d_table;
    }

    /** Takes out the warnings that pass the test. */
    public void removeIf(Predicate<? super T> test) {
        if (d_report.getWarnings().removeIf(test)) {
            d_model.fireTableDataChanged();
        }
    }

    public void doModeless() {
        setModal(false);
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    /** The flag of the button pressed last; 0 when none was. */
    public int getStatus() {
        return d_status;
    }
}
