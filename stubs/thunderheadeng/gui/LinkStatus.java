// Stand-in for the maker's shared library (not available): enables components only while a button is selected.
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

public class LinkStatus {
    /**
     * Enables comps, and what panels among them hold, now and after every change of the button,
     * only while it is selected.
     */
    public static void link(AbstractButton button, Component... comps) {
        Runnable apply = () -> {
            for (Component c : comps) {
                setEnabled(c, button.isSelected());
            }
        };
        button.addItemListener(e -> apply.run());
        apply.run();
    }

    /** As link, for a radio button: its deselection through its group is an item change too. */
    public static void link2(AbstractButton button, Component... comps) {
        link(button, comps);
    }

    private static void setEnabled(Component c, boolean enabled) {
        c.setEnabled(enabled);
        if (c instanceof JPanel p) {
            for (Component child : p.getComponents()) {
                setEnabled(child, enabled);
            }
        }
    }
}
