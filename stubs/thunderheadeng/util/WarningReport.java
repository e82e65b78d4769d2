// Stand-in for the maker's shared library (not available): a list of warnings shown as a table.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Warnings with columns of values. Column i of the table shows value columnOrder[i] of each
 * warning under columnNames[i], and the rows are sorted by column sortColumn.
 */
public class WarningReport<T extends WarningReport.IWarning> {
    /** A warning: its values by index. */
    public interface IWarning {
        Object getValue(int index);
    }

    private final Class<T> d_type;
    private final int[] d_columnOrder;
    private final String[] d_columnNames;
    private final int d_sortColumn;
    private final List<T> d_warnings = new ArrayList<>();

    public WarningReport(Class<T> type, int[] columnOrder, String[] columnNames, int sortColumn) {
        d_type = type;
        d_columnOrder = columnOrder;
        d_columnNames = columnNames;
        d_sortColumn = sortColumn;
    }

    public void addWarning(T warning) {
        d_warnings.add(d_type.cast(warning));
    }

    public List<T> getWarnings() {
        return d_warnings;
    }

    public int getColumnCount() {
        return d_columnOrder.length;
    }

    public String getColumnName(int column) {
        return d_columnNames[column];
    }

    public Object getValue(int row, int column) {
        return d_warnings.get(row).getValue(d_columnOrder[column]);
    }

    public int getSortColumn() {
        return d_sortColumn;
    }
}
