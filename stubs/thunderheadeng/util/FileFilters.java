// Stand-in for the maker's shared library (not available): the file filters of the file choosers.
package thunderheadeng.util;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FileFilters {
    /** The .smv index files of fire model results. */
    public static final FileFilter EXT_FILTER_SMOKEVIEW = new FileNameExtensionFilter("SMV Files (*.smv)", "smv");
}
