// Stand-in for the maker's shared library (not available): places components on a GridBagLayout in one call.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.Box;

public class GridBagUtil {
    /** Adds comp at cell (gx, gy) spanning gw by gh cells, with the margins, fill and weights given. */
    public static void add(Container c, Component comp, int gx, int gy, int gw, int gh, int top, int left, int bottom, int right,
            int fill, double weightx, double weighty) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = gx;
        gbc.gridy = gy;
        gbc.gridwidth = gw;
        gbc.gridheight = gh;
        gbc.insets = new Insets(top, left, bottom, right);
        gbc.fill = fill;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        c.add(comp, gbc);
    }

    /** Adds, below what c holds, a glue that takes up the space left. */
    public static void addGlue(Container c) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.weightx = 1;
        gbc.weighty = 1;
        c.add(Box.createGlue(), gbc);
    }

    /** Adds, right of what c holds, a glue that takes up the width left. */
    public static void addHorizontalGlue(Container c) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridy = 0;
        gbc.weightx = 1;
        c.add(Box.createHorizontalGlue(), gbc);
    }
}
