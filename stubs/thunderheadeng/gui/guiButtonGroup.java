// Stand-in for the maker's shared library (not available): a group of buttons of which at most one is selected.
package thunderheadeng.gui;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

public class guiButtonGroup extends ButtonGroup {
    private static final long serialVersionUID = 1L;

    public guiButtonGroup(AbstractButton[] buttons) {
        for (AbstractButton b : buttons) {
            add(b);
        }
    }
}
