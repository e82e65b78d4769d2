// Stand-in for the maker's shared library (not available): lays a form out in rows on a GridBagLayout.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;

public class GridBagHelper {
    private final Container d_container;
    private int d_row;

    public GridBagHelper(Container container) {
        d_container = container;
        container.setLayout(new GridBagLayout());
    }

    /** A row of cells, left to right; a String becomes a label. */
    public void addRow(Object... cells) {
        for (int i = 0; i < cells.length; i++) {
            GridBagConstraints c = constraints(i);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = i == cells.length - 1 ? 1 : 0;
            d_container.add(cells[i] instanceof Component comp ? comp : new JLabel(String.valueOf(cells[i])), c);
        }
        d_row++;
    }

    /** A label across the whole row, indented by the given number of steps. */
    public void addRow(String label, int indent) {
        GridBagConstraints c = constraints(0);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets.left += 16 * indent;
        d_container.add(new JLabel(label), c);
        d_row++;
    }

    /** A component across the whole row, filling its width. */
    public void addFilledRow(Component comp) {
        GridBagConstraints c = constraints(0);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        d_container.add(comp, c);
        d_row++;
    }

    /** Ends the form with a row that takes up the space left, so the rows stay at the top. */
    public void finalizeRows() {
        GridBagConstraints c = constraints(0);
        c.weighty = 0.0001;
        d_container.add(Box.createGlue(), c);
    }

    private GridBagConstraints constraints(int column) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = d_row;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 4, 2, 4);
        return c;
    }
}
