// Stand-in for the maker's shared library (not available): GUI helpers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import thunderheadeng.gui.framework.IApp;
import thunderheadeng.util.Pair;

public class guiUtil {
    private static final Logger LOGGER = Logger.getLogger(guiUtil.class.getName());

    /** Greys colours the way Swing greys the icons of disabled components. */
    public static final GrayFilter DISABLED_FILTER = new GrayFilter(true, 50);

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

    /** A cursor from an image on the class path, named key; the default cursor when there is no image. */
    public static Cursor createCursor(String key, String path, int hotspotx, int hotspoty) {
        ImageIcon icon = loadIcon(path, -1);
        if (icon == null) {
            return Cursor.getDefaultCursor();
        }
        return Toolkit.getDefaultToolkit().createCustomCursor(icon.getImage(), new Point(hotspotx, hotspoty), key);
    }

    /** text as an HTML label: its markup (such as <b> or &lt;) kept, lines broken at newlines; null for no text. */
    public static String encodeToHtmlLabel(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        return "<html>" + text.replace("\n", "<br>") + "</html>";
    }

    /** The text of an item and its tooltip: the name as it is, the description as an HTML label. */
    public static Pair<String, String> encodeToHtmlLabel(String name, String desc) {
        return new Pair<>(name, encodeToHtmlLabel(desc));
    }

    /** A combo over items, each shown with the text and tooltip that renderer gives it (null included). */
    public static <T> guiComboBox<T> newCombo(Function<T, Pair<String, String>> renderer, Collection<? extends T> items) {
        guiComboBox<T> combo = new guiComboBox<>(items);
        combo.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            @SuppressWarnings("unchecked")
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                Pair<String, String> label = renderer.apply((T) value);
                setText(label.v1);
                setToolTipText(label.v2);
                return this;
            }
        });
        return combo;
    }

    public static <T> guiComboBox<T> newCombo(Function<T, Pair<String, String>> renderer, T[] items) {
        return newCombo(renderer, Arrays.asList(items));
    }

    /**
     * A label showing html, whose links tell listener when they are clicked; l gets the event
     * whose source is the label.
     */
    public static JEditorPane getHtmlLabel(String html, HyperlinkListener listener) {
        JEditorPane pane = new JEditorPane("text/html", html);
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
        pane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                listener.hyperlinkUpdate(e);
            }
        });
        return pane;
    }

    /** Puts the buttons in one group, so that at most one of them is selected. */
    public static ButtonGroup group(AbstractButton... buttons) {
        ButtonGroup group = new ButtonGroup();
        for (AbstractButton b : buttons) {
            group.add(b);
        }
        return group;
    }
}
