// Stand-in for the maker's shared library (not available): the panel the program's forms are built on.
package thunderheadeng.gui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class guiPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    public guiPanel() {
    }

    public guiPanel(LayoutManager layout) {
        super(layout);
    }
}
