// Stand-in for the maker's shared library (not available): a button that shows a colour and lets the user choose another.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

import thunderheadeng.gui.Modifiable;

/** A null colour, as for several objects of different colours, shows the button's text instead. */
@SuppressWarnings("deprecation")
public class ColorButton extends JButton implements Modifiable {
    private static final long serialVersionUID = 1L;
    private Color d_color = Color.WHITE;
    private String d_text;
    private boolean d_modified;
    private final List<Observer> d_observers = new ArrayList<>();

    /** @param options unused */
    public ColorButton(int options) {
        setIcon(new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                if (d_color != null) {
                    g.setColor(d_color);
                    g.fillRect(x, y, getIconWidth(), getIconHeight());
                }
                g.setColor(Color.DARK_GRAY);
                g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
            }

            @Override
            public int getIconWidth() {
                return 32;
            }

            @Override
            public int getIconHeight() {
                return 14;
            }
        });
        addActionListener(e -> {
            Color c = JColorChooser.showDialog(this, "Choose Color", d_color);
            if (c != null && !c.equals(d_color)) {
                setColor(c);
                d_modified = true;
                d_observers.forEach(o -> o.update(null, c));
            }
        });
    }

    /** Told of each colour the user chooses. */
    public void addObserver(Observer o) {
        d_observers.add(o);
    }

    public Color getColor() {
        return d_color;
    }

    public void setColor(Color color) {
        d_color = color;
        super.setText(color == null ? d_text : null);
        repaint();
    }

    /** The text shown while the button has no colour. */
    @Override
    public void setText(String text) {
        d_text = text;
        super.setText(d_color == null ? text : null);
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
