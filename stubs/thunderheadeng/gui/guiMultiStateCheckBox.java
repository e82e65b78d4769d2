// Stand-in for the maker's shared library (not available): the check box of the program's forms.
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * Besides checked and unchecked, a box may be semi-checked (drawn with a dash), as for several
 * objects of which some have the option and some not; a click on it leaves that state.
 */
public class guiMultiStateCheckBox extends JCheckBox implements Modifiable {
    private static final long serialVersionUID = 1L;
    private boolean d_modified;
    private boolean d_semi;
    private boolean d_checkAfterSemi;

    public guiMultiStateCheckBox(String text) {
        super(text);
        Icon box = UIManager.getIcon("CheckBox.icon");
        setIcon(box == null ? null : new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                box.paintIcon(c, g, x, y);
                if (d_semi) {
                    g.setColor(isEnabled() ? Color.DARK_GRAY : Color.GRAY);
                    g.fillRect(x + 3, y + getIconHeight() / 2 - 1, getIconWidth() - 6, 2);
                }
            }

            @Override
            public int getIconWidth() {
                return box.getIconWidth();
            }

            @Override
            public int getIconHeight() {
                return box.getIconHeight();
            }
        });
        addItemListener(e -> {
            d_modified = true;
            d_semi = false;
        });
    }

    /** Shows the box semi-checked, or as its selection says. */
    public void setSemi(boolean semi) {
        if (semi) {
            setSelected(!d_checkAfterSemi);
        }
        d_semi = semi;
        repaint();
    }

    public boolean isSemi() {
        return d_semi;
    }

    /** Whether a click on a semi-checked box checks it, rather than clearing it. */
    public void setCheckAfterSemi(boolean check) {
        d_checkAfterSemi = check;
    }

    @Override
    public boolean isModified() {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
    }
}
