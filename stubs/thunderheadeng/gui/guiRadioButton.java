// Stand-in for the maker's shared library (not available): the radio button of the program's forms.
package thunderheadeng.gui;

import javax.swing.JRadioButton;

public class guiRadioButton extends JRadioButton implements Modifiable {
    private static final long serialVersionUID = 1L;
    private boolean d_modified;

    public guiRadioButton(String text) {
        this(text, false);
    }

    public guiRadioButton(String text, boolean selected) {
        super(text, selected);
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
