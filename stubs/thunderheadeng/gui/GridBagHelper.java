// Stand-in for the maker's shared library (not available): lays a form out in rows on a GridBagLayout.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSeparator;

/**
 * Rows of a label and a field, or of one component across the form. The int of a row is the fill
 * of its last cell (a GridBagConstraints fill, 0 for none); that cell takes the extra width, so
 * the rows stay at the left. indent moves the rows after it to the right.
 */
public class GridBagHelper {
    private static final int INDENT = 18;
    private final Container d_container;
    private int d_row;
    private int d_indent;

    public GridBagHelper(Container container) {
        d_container = container;
        container.setLayout(new GridBagLayout());
    }

    /** @param border whether the form gets the standard margin */
    public GridBagHelper(Container container, boolean border) {
        this(container);
        if (border) {
            addBorder();
        }
    }

    /** A row of cells, left to right, the last one to the end of the row; a String becomes a label. */
    public void addRow(Object... cells) {
        for (int i = 0; i < cells.length; i++) {
            GridBagConstraints c = constraints(i);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = i == cells.length - 1 ? 1 : 0;
            c.gridwidth = i == cells.length - 1 ? GridBagConstraints.REMAINDER : 1;
            d_container.add(cells[i] instanceof Component comp ? comp : new JLabel(String.valueOf(cells[i])), c);
        }
        d_row++;
    }

    public void addRow(Component comp, int fill) {
        addRow(comp, fill, 1.0);
    }

    public void addRow(Component comp, int fill, double weightx) {
        row(0, fill, weightx, comp);
    }

    public void addRow(Component label, Component field, int fill) {
        row(0, fill, 1.0, label, field);
    }

    /** A row indented one step more than the rows around it. */
    public void addIdentRow(Component label, Component field) {
        row(INDENT, GridBagConstraints.HORIZONTAL, 1.0, label, field);
    }

    public void addIdentRow(Component label, Component field, int fill) {
        row(INDENT, fill, 1.0, label, field);
    }

    /** A component across the whole row, filling its width; any but a separator line also takes the height left. */
    public void addFilledRow(Component comp) {
        boolean line = comp instanceof JSeparator || comp instanceof TitleSeparator;
        GridBagConstraints c = constraints(0);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = line ? GridBagConstraints.HORIZONTAL : GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = line ? 0 : 1;
        d_container.add(comp, c);
        d_row++;
    }

    /** A section title with a line after it. */
    public void addTitle(String title) {
        addFilledRow(new TitleSeparator(title));
    }

    public void indent() {
        d_indent += INDENT;
    }

    public void unindent() {
        d_indent = Math.max(0, d_indent - INDENT);
    }

    /** The standard margin around the form. */
    public void addBorder() {
        ((JComponent) d_container).setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    }

    /** Ends the form with a row that takes up the space left, so the rows stay at the top. */
    public void finalizeRows() {
        GridBagConstraints c = constraints(0);
        c.weighty = 0.0001;
        d_container.add(Box.createGlue(), c);
    }

    private void row(int extraIndent, int fill, double weightx, Component... cells) {
        for (int i = 0; i < cells.length; i++) {
            GridBagConstraints c = constraints(i);
            if (i == 0) {
                c.insets.left += extraIndent;
            }
            if (i == cells.length - 1) {
                c.gridwidth = GridBagConstraints.REMAINDER;
                c.fill = fill;
                c.weightx = weightx;
            }
            d_container.add(cells[i], c);
        }
        d_row++;
    }

    private GridBagConstraints constraints(int column) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = d_row;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 4 + (column == 0 ? d_indent : 0), 2, 4);
        return c;
    }
}
