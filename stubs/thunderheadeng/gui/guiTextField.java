// Stand-in for the maker's shared library (not available): a text field whose value is its text.
package thunderheadeng.gui;

import javax.swing.JTextField;

public class guiTextField extends JTextField {
    private static final long serialVersionUID = 1L;

    public String getValue() {
        return getText();
    }

    /** Shows value; null shows an empty field. */
    public void setValue(String value) {
        setText(value);
    }
}
