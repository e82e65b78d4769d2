// Stand-in for the maker's shared library (not available): a dialog with a content pane and a row of buttons.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The buttons are given by a mask: 1 OK, 2 Yes, 4 No, 8 Cancel, 16 Close. doModal shows the dialog
 * and returns the flag of the button that closed it, 0 when it was closed otherwise; OK closes it
 * only when validateData accepts the entries.
 */
public class guiDialog extends JDialog {
    private static final long serialVersionUID = 1L;
    public static final int OK = 1, YES = 2, NO = 4, CANCEL = 8, CLOSE = 16;

    private final guiPanel d_pane = new guiPanel(new BorderLayout());
    private final JPanel d_buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private final Map<Integer, JButton> d_buttonMap = new LinkedHashMap<>();
    private int d_result;
    private boolean d_modified;

    public guiDialog(Window owner, String title, int buttonMask) {
        super(owner, title);
        String[] names = { "OK", "Yes", "No", "Cancel", "Close" };
        for (int i = 0; i < names.length; i++) {
            int flag = 1 << i;
            if ((buttonMask & flag) != 0) {
                JButton b = new JButton(names[i]);
                b.addActionListener(e -> close(flag));
                d_buttonMap.put(flag, b);
                d_buttons.add(b);
            }
        }
        getContentPane().add(d_pane, BorderLayout.CENTER);
        getContentPane().add(d_buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public guiPanel getDialogPane() {
        return d_pane;
    }

    public JButton getButton(int flag) {
        return d_buttonMap.get(flag);
    }

    /** The row of buttons, which a dialog may move into a panel of its own. */
    public JPanel getButtonPanel() {
        return d_buttons;
    }

    /** Whether the entries differ from what the dialog was given. */
    public void setModified(boolean modified) {
        d_modified = modified;
    }

    /** Whether the entries may be taken: every form and value field inside accepts its own. */
    public boolean validateData(boolean showWarn, boolean allowModify) {
        return guiPanel.validateChildren(getContentPane(), showWarn, allowModify);
    }

    /** Tells the user why an entry is refused. */
    public static void showInvalidEntryMessage(Component parent, String msg) {
        JOptionPane.showMessageDialog(parent, msg, "Invalid Entry", JOptionPane.WARNING_MESSAGE);
    }

    private void close(int flag) {
        if (flag == OK && !validateData(true, true)) {
            return;
        }
        d_result = flag;
        dispose();
    }

    public int doModal() {
        d_result = 0;
        setModal(true);
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
        return d_result;
    }

    public void doModeless() {
        setModal(false);
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }
}
