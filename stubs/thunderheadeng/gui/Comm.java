// Stand-in for the maker's shared library (not available): the change hub of a form.
package thunderheadeng.gui;

import java.util.EventObject;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Marks its panel modified on every change it hears of: edits of the text fields it listens to, and touches. */
public class Comm implements DocumentListener {
    private final guiPanel d_owner;

    public Comm(guiPanel owner) {
        d_owner = owner;
    }

    /** A hub of no panel: the parts of the form keep their own modified state. */
    public Comm() {
        this(null);
    }

    /** A part of the form changed. */
    public void touch(EventObject e) {
        modified();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        modified();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        modified();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        modified();
    }

    private void modified() {
        if (d_owner != null) {
            d_owner.setModified(true);
        }
    }
}
