// Stand-in for the maker's shared library (not available): a horizontal line between parts of a form.
package thunderheadeng.gui;

import javax.swing.JSeparator;

public class guiSeparator extends JSeparator {
    private static final long serialVersionUID = 1L;
}
