// Stand-in for the maker's shared library (not available): a combo box over a collection.
package thunderheadeng.gui;

import java.util.Collection;
import java.util.Vector;

import javax.swing.JComboBox;

public class guiComboBox<T> extends JComboBox<T> implements Modifiable {
    private static final long serialVersionUID = 1L;
    private boolean d_modified;

    public guiComboBox(Collection<? extends T> items) {
        super(new Vector<T>(items));
        addItemListener(e -> d_modified = true);
    }

    public guiComboBox(T[] items) {
        super(items);
        addItemListener(e -> d_modified = true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getSelectedItem() {
        return (T) super.getSelectedItem();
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
