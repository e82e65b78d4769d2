// Stand-in for the maker's shared library (not available): a text field that holds a typed value and checks it.
package thunderheadeng.gui;

import java.awt.Component;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The text shows the value. An edited text is read when the value is asked for: a text that does
 * not give a valid value leaves the last value, and the form's validation refuses it.
 */
public abstract class ValueField<T> extends JTextField implements Modifiable {
    private static final long serialVersionUID = 1L;
    private T d_value;
    private boolean d_modified;

    protected ValueField() {
        super(8);
        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                changed();
            }
        });
    }

    /** Each edit of the text modifies the field and is told as the property change "value". */
    private void changed() {
        d_modified = true;
        firePropertyChange("value", null, getText());
    }

    @Override
    public boolean isModified() {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
    }

    /** The value the text gives; an IllegalArgumentException whose message says why there is none. */
    protected abstract T parse(String text);

    protected abstract String format(T value);

    public T getValue() {
        if (d_value != null && getText().equals(format(d_value))) {
            return d_value;
        }
        try {
            return parse(getText());
        } catch (IllegalArgumentException e) {
            return d_value;
        }
    }

    public void setValue(T value) {
        d_value = value;
        setText(value == null ? "" : format(value));
    }

    /**
     * Whether the text gives a valid value; if not and showWarn is set, the field is brought into
     * view and the user told why. allowModify lets the field show the value in its own format.
     */
    public boolean validateData(boolean showWarn, boolean allowModify) {
        try {
            T value = parse(getText());
            if (allowModify) {
                setValue(value);
            }
            return true;
        } catch (IllegalArgumentException e) {
            if (showWarn) {
                for (Component c = this; c.getParent() != null; c = c.getParent()) {
                    if (c.getParent() instanceof JTabbedPane tabs) {
                        tabs.setSelectedComponent(c);
                    }
                }
                requestFocusInWindow();
                selectAll();
                guiDialog.showInvalidEntryMessage(this, String.format("\"%s\" is not a valid value: %s.", getText().trim(), e.getMessage()));
            }
            return false;
        }
    }

    /** A number as the fields show it, without grouping and with the digits a double needs in practice. */
    protected static String formatNumber(double v) {
        return new DecimalFormat("0.#########", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(v);
    }

    /** The number in text, which may end with the unit given; the message says what is wrong. */
    protected static double parseNumber(String text, String unit) {
        String t = text.trim();
        if (!unit.isEmpty() && t.endsWith(unit)) {
            t = t.substring(0, t.length() - unit.length()).trim();
        }
        try {
            return Double.parseDouble(t);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(unit.isEmpty() ? "enter a number" : "enter a number in " + unit);
        }
    }
}
