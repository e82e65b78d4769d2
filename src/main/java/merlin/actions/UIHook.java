package merlin.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;

import thunderheadeng.gui.guiUtil;

/**
 * The Swing action of a command, for menus, buttons and keys. Its text is "&Name,key,description":
 * "&" marks the mnemonic, a key of one character is also the mnemonic, a longer one is the
 * tooltip, "-" is none, and the description is the long text (and the tooltip if there is none).
 */
public class UIHook extends AbstractAction {
  private static final long serialVersionUID = 1L;
  private final MerlinOp d_op;

  public UIHook(MerlinOp op, String spec) {
    this(op, spec, null);
  }

  public UIHook(MerlinOp op, String spec, Icon icon) {
    d_op = op;
    String[] fields = spec.split(",", 3);
    int amp = fields[0].indexOf('&');
    String name = fields[0].replace("&", "");
    putValue(NAME, name);
    if (amp >= 0 && amp < name.length()) {
      putValue(MNEMONIC_KEY, (int) Character.toUpperCase(name.charAt(amp)));
    }
    if (fields.length > 1 && fields[1].length() == 1 && !fields[1].equals("-")) {
      putValue(MNEMONIC_KEY, (int) Character.toUpperCase(fields[1].charAt(0)));
    } else if (fields.length > 1 && fields[1].length() > 1) {
      putValue(SHORT_DESCRIPTION, fields[1]);
    }
    if (fields.length > 2 && !fields[2].equals("-")) {
      putValue(LONG_DESCRIPTION, fields[2]);
      if (getValue(SHORT_DESCRIPTION) == null) {
        putValue(SHORT_DESCRIPTION, fields[2]);
      }
    }
    if (icon != null) {
      putValue(SMALL_ICON, icon);
    }
    if (op instanceof AMerlinOp a) {
      a.addHook(this);
    }
  }

  /** An image on the class path, or null when there is none. */
  public static Icon loadIcon(String path) {
    return guiUtil.loadIcon(path, -1);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    run(getComponent(e), (String) getValue(NAME), d_op, 0);
  }

  /** Runs the command as if chosen from source. */
  public void run(Component source) {
    run(source, (String) getValue(NAME), d_op, 0);
  }

  /** The component that the event came from; null when it came from no component. */
  public static Component getComponent(ActionEvent e) {
    return e.getSource() instanceof Component c ? c : null;
  }

  /**
   * Runs op on the event thread, now if this is the event thread; an error it throws is shown
   * titled with name.
   *
   * @param flags unused
   */
  public static void run(Component source, String name, MerlinOp op, int flags) {
    Runnable r = () -> {
      MerlinApp app = MerlinApp.getApp();
      try {
        op.run(app, app.getData());
      } catch (RuntimeException ex) {
        guiUtil.showError(app, name, Intl.intl("The command failed: ") + ex, ex);
      }
    };
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
    } else {
      SwingUtilities.invokeLater(r);
    }
  }
}
