// Stand-in for the maker's shared library (not available): a file chooser, here a Swing one.
package thunderheadeng.gui;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class guiJFXFileChooser {
    private final Component d_parent;
    private final JFileChooser d_chooser = new JFileChooser();

    /**
     * @param start the file or folder to start in; null for the default
     * @param title the dialog's title; null for the default
     * @param directories whether folders are chosen instead of files
     * @param showHidden whether hidden files are listed
     * @param allFiles whether "All Files" is offered beside the filter
     * @param filter the files offered; null for all
     */
    public guiJFXFileChooser(Component parent, String start, String title, boolean directories, boolean showHidden, boolean allFiles, FileFilter filter) {
        d_parent = parent;
        if (start != null) {
            File f = new File(start);
            if (f.isDirectory()) {
                d_chooser.setCurrentDirectory(f);
            } else {
                d_chooser.setSelectedFile(f);
            }
        }
        if (title != null) {
            d_chooser.setDialogTitle(title);
        }
        d_chooser.setFileSelectionMode(directories ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
        d_chooser.setFileHidingEnabled(!showHidden);
        d_chooser.setAcceptAllFileFilterUsed(allFiles || filter == null);
        if (filter != null) {
            d_chooser.setFileFilter(filter);
        }
    }

    /** The file the user chose to open; null when cancelled. */
    public File showOpenDialog() {
        return d_chooser.showOpenDialog(d_parent) == JFileChooser.APPROVE_OPTION ? d_chooser.getSelectedFile() : null;
    }
}
