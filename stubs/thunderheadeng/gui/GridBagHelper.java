// Stand-in for the maker's shared library (not available): lays a form out in rows on a GridBagLayout.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSeparator;

import thunderheadeng.gui.value.IValEditor;

/**
 * Rows of a label and a field, or of one component across the form. The int of a row is the fill
 * of its last cell (a GridBagConstraints fill, 0 for none); that cell takes the extra width, so
 * the rows stay at the left. indent moves the rows after it to the right.
 * <p>
 * The rows of several items read them in order: a Component, a String (a label) or a value
 * editor each make a cell, and what follows a cell sets it up: a double its weightx, a double[]
 * its weightx and weighty, an int the number of columns it spans (REMAINING: the rest of the
 * row), an int[] the columns and rows it spans, a Fill or an Anchor its fill or anchor. Unless
 * set, the last cell spans the rest of the row and takes the extra width. add puts cells one by
 * one into the row that nextRow ends.
 */
public class GridBagHelper {
    private static final int INDENT = 18;
    /** The number of columns of a cell that spans the rest of its row. */
    public static final int REMAINING = 0;

    public enum Fill {
        NONE(GridBagConstraints.NONE), HORIZONTAL(GridBagConstraints.HORIZONTAL), VERTICAL(GridBagConstraints.VERTICAL), BOTH(GridBagConstraints.BOTH);

        final int value;

        Fill(int value) {
            this.value = value;
        }
    }

    public enum Anchor {
        LEFT(GridBagConstraints.WEST), CENTER(GridBagConstraints.CENTER), RIGHT(GridBagConstraints.EAST);

        final int value;

        Anchor(int value) {
            this.value = value;
        }
    }

    /** The fill of the cells that don't set their own. */
    public Fill fill = Fill.HORIZONTAL;
    private final Container d_container;
    private int d_row;
    private int d_col;
    private int d_indent;
    private int d_hgap = 4;
    /** The space above and below the cells of each row. */
    public int rowSpace = 2;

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

    /** @param hgap the space left and right of each cell, vgap above and below */
    public GridBagHelper(Container container, boolean border, int hgap, int vgap) {
        this(container, border);
        d_hgap = hgap;
        rowSpace = vgap;
    }

    /** A row of cells, left to right, the last one to the end of the row; a String becomes a label. */
    public void addRow(Object... items) {
        place(0, items);
    }

    /** As addRow, indented one step more than the rows around it. */
    public void addIdentRow(Object... items) {
        place(INDENT, items);
    }

    /** Adds a cell at the end of the row being built. */
    public void add(Object item) {
        add(item, 0);
    }

    public void add(Object item, double weightx) {
        GridBagConstraints c = constraints(d_col++);
        c.fill = fill.value;
        c.weightx = weightx;
        d_container.add(component(item), c);
    }

    /** Ends the row being built by add. */
    public void nextRow() {
        if (d_col > 0) {
            d_row++;
            d_col = 0;
        }
    }

    private void place(int extraIndent, Object[] items) {
        nextRow();
        List<GridBagConstraints> cells = new ArrayList<>();
        List<Component> comps = new ArrayList<>();
        boolean weighted = false;
        boolean lastWidth = false;
        for (Object item : items) {
            GridBagConstraints c = cells.isEmpty() ? null : cells.get(cells.size() - 1);
            if (item instanceof Double w) {
                c.weightx = w;
                weighted = true;
            } else if (item instanceof double[] w) {
                c.weightx = w[0];
                c.weighty = w[1];
                weighted = true;
            } else if (item instanceof int[] n) {
                c.gridwidth = n[0] == REMAINING ? GridBagConstraints.REMAINDER : n[0];
                c.gridheight = n[1] == REMAINING ? GridBagConstraints.REMAINDER : n[1];
                lastWidth = true;
            } else if (item instanceof Integer n) {
                c.gridwidth = n == REMAINING ? GridBagConstraints.REMAINDER : n;
                lastWidth = true;
            } else if (item instanceof Fill f) {
                c.fill = f.value;
            } else if (item instanceof Anchor a) {
                c.anchor = a.value;
            } else {
                c = constraints(0);
                c.fill = fill.value;
                cells.add(c);
                comps.add(component(item));
                lastWidth = false;
            }
        }
        int x = 0;
        for (int i = 0; i < cells.size(); i++) {
            GridBagConstraints c = cells.get(i);
            boolean last = i == cells.size() - 1;
            c.gridx = x;
            if (i == 0) {
                c.insets.left += extraIndent;
            }
            if (last && !weighted) {
                c.weightx = 1;
            }
            if (last && !lastWidth) {
                c.gridwidth = GridBagConstraints.REMAINDER;
            }
            x += c.gridwidth;
            d_container.add(comps.get(i), c);
        }
        d_row++;
    }

    private static Component component(Object item) {
        return item instanceof Component comp ? comp : item instanceof IValEditor<?> ed ? ed.getComponent() : new JLabel(String.valueOf(item));
    }

    public void addRow(Component comp, int fill) {
        addRow(comp, fill, 1.0);
    }

    public void addRow(Component comp, int fill, double weightx) {
        nextRow();
        row(0, fill, weightx, comp);
    }

    public void addRow(Component label, Component field, int fill) {
        nextRow();
        row(0, fill, 1.0, label, field);
    }

    /** A row indented one step more than the rows around it. */
    public void addIdentRow(Component label, Component field) {
        nextRow();
        row(INDENT, GridBagConstraints.HORIZONTAL, 1.0, label, field);
    }

    public void addIdentRow(Component label, Component field, int fill) {
        nextRow();
        row(INDENT, fill, 1.0, label, field);
    }

    /** A component across the whole row, filling its width; any but a separator line or a text also takes the height left. */
    public void addFilledRow(Object item) {
        nextRow();
        Component comp = component(item);
        boolean line = comp instanceof JSeparator || comp instanceof TitleSeparator || item instanceof String;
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
        nextRow();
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
        c.insets = new Insets(rowSpace, d_hgap + (column == 0 ? d_indent : 0), rowSpace, d_hgap);
        return c;
    }
}
