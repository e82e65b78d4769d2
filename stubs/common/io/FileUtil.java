// Stand-in for the maker's shared library (not available): the names of a simulation's result files.
package common.io;

import java.io.File;

public class FileUtil {
    /** The occupants in each room over time: root_rooms.csv in dir. */
    public static File getNodesFn(File dir, String root) {
        return new File(dir, root + "_rooms.csv");
    }

    /** The flow rate through each door over time. */
    public static File getDoorsFn(File dir, String root) {
        return new File(dir, root + "_doors.csv");
    }

    /** The values of each measurement region over time. */
    public static File getRegionsFn(File dir, String root) {
        return new File(dir, root + "_measurement-regions.csv");
    }

    /** The results file of the run, which PFRReader reads. */
    public static File getResultsFn(File dir, String root) {
        return new File(dir, root + ".pfr");
    }
}
