// Stand-in for the maker's shared library (not available): the check box of the program's forms.
package thunderheadeng.gui;

import javax.swing.JCheckBox;

public class guiMultiStateCheckBox extends JCheckBox {
    private static final long serialVersionUID = 1L;

    public guiMultiStateCheckBox(String text) {
        super(text);
    }
}
