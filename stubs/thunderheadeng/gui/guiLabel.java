// Stand-in for the maker's shared library (not available): a label.
package thunderheadeng.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

public class guiLabel extends JLabel {
    private static final long serialVersionUID = 1L;

    public guiLabel() {
    }

    public guiLabel(String text) {
        super(text);
    }

    public guiLabel(Icon icon) {
        super(icon);
    }
}
