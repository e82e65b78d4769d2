// Stand-in for the maker's shared library (not available): a section title followed by a line.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class TitleSeparator extends JPanel {
    private static final long serialVersionUID = 1L;
    private final Component d_title;

    public TitleSeparator(String title) {
        this(new JLabel(title));
    }

    /** @param title the component shown as the title, e.g. a label */
    public TitleSeparator(Component title) {
        super(new GridBagLayout());
        d_title = title;
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        add(title, c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 6, 0, 0);
        add(new JSeparator(), c);
    }

    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        if (d_title instanceof JLabel l) {
            l.setToolTipText(text);
        }
    }
}
