// Stand-in for the maker's shared library (not available): enables components only while buttons are selected.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

public class LinkStatus {
    private static final String CONTROLLERS = "LinkStatus.controllers";

    /**
     * Enables comps, and what they hold, now and after every change of the button,
     * only while it is selected; a component linked to several buttons only while all are.
     */
    public static void link(AbstractButton button, Component... comps) {
        for (Component c : comps) {
            controllers(c).add(button);
        }
        Runnable apply = () -> {
            for (Component c : comps) {
                setEnabled(c, controllers(c).stream().allMatch(AbstractButton::isSelected));
            }
        };
        button.addItemListener(e -> apply.run());
        apply.run();
    }

    /** As link, for a radio button: its deselection through its group is an item change too. */
    public static void link2(AbstractButton button, Component... comps) {
        link(button, comps);
    }

    @SuppressWarnings("unchecked")
    private static List<AbstractButton> controllers(Component c) {
        if (!(c instanceof JComponent jc)) {
            return new ArrayList<>();
        }
        if (jc.getClientProperty(CONTROLLERS) == null) {
            jc.putClientProperty(CONTROLLERS, new ArrayList<AbstractButton>());
        }
        return (List<AbstractButton>) jc.getClientProperty(CONTROLLERS);
    }

    private static void setEnabled(Component c, boolean enabled) {
        c.setEnabled(enabled);
        if (c instanceof Container p) {
            for (Component child : p.getComponents()) {
                setEnabled(child, enabled);
            }
        }
    }
}
