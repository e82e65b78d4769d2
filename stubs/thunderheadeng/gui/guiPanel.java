// Stand-in for the maker's shared library (not available): the panel the program's forms are built on.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class guiPanel extends JPanel implements Modifiable {
    private static final long serialVersionUID = 1L;
    /** Marks this panel modified on the changes it is told of. */
    protected final Comm d_comm = new Comm(this);
    private boolean d_modified;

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

    public Comm getComm() {
        return d_comm;
    }

    /** Whether the form, or any part of it, was changed since it was last marked unmodified. */
    @Override
    public boolean isModified() {
        return d_modified || isModified(this);
    }

    private static boolean isModified(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof Modifiable m ? m.isModified() : child instanceof Container cc && isModified(cc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the form, and the dialog that holds it, as changed or not; unmodified also clears every
     * part of the form.
     */
    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
        if (!modified) {
            clearModified(this);
        }
        if (SwingUtilities.getWindowAncestor(this) instanceof guiDialog d) {
            d.setModified(modified);
        }
    }

    private static void clearModified(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof Modifiable m) {
                m.setModified(false);
            } else if (child instanceof Container cc) {
                clearModified(cc);
            }
        }
    }
}
