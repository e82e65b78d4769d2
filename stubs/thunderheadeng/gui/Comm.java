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

    /** A part of the form changed. */
    public void touch(EventObject e) {
        d_owner.setModified(true);
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        d_owner.setModified(true);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        d_owner.setModified(true);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        d_owner.setModified(true);
    }
}
