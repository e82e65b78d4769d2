// Stand-in for the maker's shared library (not available): a label whose text wraps onto several lines.
package thunderheadeng.gui;

import javax.swing.JLabel;

public class MultiLineLabel extends JLabel {
    private static final long serialVersionUID = 1L;

    /** The text wraps at about 300 pixels. */
    public MultiLineLabel(String text) {
        super("<html><div style='width:300px'>" + text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</div></html>");
    }
}
