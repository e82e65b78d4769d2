// Stand-in for the maker's shared library (not available): the check box of the program's forms.
package thunderheadeng.gui;

import javax.swing.JCheckBox;

public class guiMultiStateCheckBox extends JCheckBox implements Modifiable {
    private static final long serialVersionUID = 1L;
    private boolean d_modified;

    public guiMultiStateCheckBox(String text) {
        super(text);
        addItemListener(e -> d_modified = true);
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
