// Stand-in for the maker's shared library (not available): a plain check box.
package thunderheadeng.gui;

import javax.swing.JCheckBox;

public class guiCheckBox extends JCheckBox implements Modifiable {
    private static final long serialVersionUID = 1L;
    private boolean d_modified;

    public guiCheckBox(String text) {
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
