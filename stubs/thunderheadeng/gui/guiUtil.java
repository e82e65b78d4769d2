// Stand-in for the maker's shared library (not available): GUI helpers.
package thunderheadeng.gui;

import java.awt.Image;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import thunderheadeng.gui.framework.IApp;

public class guiUtil {
    private static final Logger LOGGER = Logger.getLogger(guiUtil.class.getName());

    /** Shows msg in an error box over the app's window; the cause goes to the log. */
    public static void showError(IApp app, String title, String msg, Throwable cause) {
        if (cause != null) {
            LOGGER.log(Level.WARNING, msg, cause);
        }
        JOptionPane.showMessageDialog(app == null ? null : app.getActiveFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
    }

    /** An image on the class path, scaled down to maxDimension when that is positive; null when there is none. */
    public static ImageIcon loadIcon(String path, int maxDimension) {
        URL url = guiUtil.class.getClassLoader().getResource(path);
        if (url == null) {
            return null;
        }
        ImageIcon icon = new ImageIcon(url);
        int size = Math.max(icon.getIconWidth(), icon.getIconHeight());
        if (maxDimension > 0 && size > maxDimension) {
            icon = new ImageIcon(icon.getImage().getScaledInstance(icon.getIconWidth() * maxDimension / size,
                icon.getIconHeight() * maxDimension / size, Image.SCALE_SMOOTH));
        }
        return icon;
    }
}
