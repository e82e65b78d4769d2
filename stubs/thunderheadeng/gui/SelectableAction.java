// Stand-in for the maker's shared library (not available): an action with a selected state, for toggle buttons and check or radio menu items.
package thunderheadeng.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;

/** Added as item listener of its button or menu item, it takes the item's selected state on each change. */
public abstract class SelectableAction extends AbstractAction implements ItemListener {
    private static final long serialVersionUID = 1L;

    protected SelectableAction(String name) {
        super(name);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        putValue(SELECTED_KEY, e.getStateChange() == ItemEvent.SELECTED);
    }
}
