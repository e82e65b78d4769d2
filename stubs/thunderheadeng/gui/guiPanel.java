// Stand-in for the maker's shared library (not available): the panel the program's forms are built on.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class guiPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    public guiPanel() {
    }

    public guiPanel(LayoutManager layout) {
        super(layout);
    }

    /** Whether the entries are acceptable: each form and enabled value field inside checks its own. */
    public boolean validateData(boolean showWarn, boolean allowModify) {
        return validateChildren(this, showWarn, allowModify);
    }

    /** Walks every container below c, hidden tabs and cards included, up to the first refusal. */
    static boolean validateChildren(Container c, boolean showWarn, boolean allowModify) {
        for (Component child : c.getComponents()) {
            boolean ok = child instanceof guiPanel p ? p.validateData(showWarn, allowModify)
                : child instanceof ValueField<?> f ? !f.isEnabled() || f.validateData(showWarn, allowModify)
                : !(child instanceof Container cc) || validateChildren(cc, showWarn, allowModify);
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** Marks the dialog that holds this form as changed. */
    public void setModified(boolean modified) {
        if (SwingUtilities.getWindowAncestor(this) instanceof guiDialog d) {
            d.setModified(modified);
        }
    }
}
