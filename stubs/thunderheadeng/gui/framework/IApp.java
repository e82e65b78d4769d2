// Stand-in for the maker's shared library (not available): the desktop program, as the library's dialogs see it.
package thunderheadeng.gui.framework;

import javax.swing.JFrame;

public interface IApp {
    /** The window that dialogs belong to. */
    JFrame getActiveFrame();
}
