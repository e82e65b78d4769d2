// Stand-in for the maker's shared library (not available): a combo box over a collection.
package thunderheadeng.gui;

import java.util.Collection;
import java.util.Vector;

import javax.swing.JComboBox;

public class guiComboBox<T> extends JComboBox<T> {
    private static final long serialVersionUID = 1L;

    public guiComboBox(Collection<? extends T> items) {
        super(new Vector<T>(items));
    }

    public guiComboBox(T[] items) {
        super(items);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getSelectedItem() {
        return (T) super.getSelectedItem();
    }
}
