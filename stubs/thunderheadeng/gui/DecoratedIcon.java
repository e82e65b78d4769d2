// Stand-in for the maker's shared library (not available): an icon with a small one painted over a corner.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class DecoratedIcon implements Icon {
    private final Icon d_base;
    private final Icon d_decorator;
    private final int d_position;

    /** @param position the corner of the decorator: 0 top left, 1 top right, 2 bottom left, 3 bottom right */
    public DecoratedIcon(Icon base, Icon decorator, int position) {
        d_base = base;
        d_decorator = decorator;
        d_position = position;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        d_base.paintIcon(c, g, x, y);
        int dx = (d_position & 1) != 0 ? getIconWidth() - d_decorator.getIconWidth() : 0;
        int dy = (d_position & 2) != 0 ? getIconHeight() - d_decorator.getIconHeight() : 0;
        d_decorator.paintIcon(c, g, x + dx, y + dy);
    }

    @Override
    public int getIconWidth() {
        return d_base.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return d_base.getIconHeight();
    }
}
