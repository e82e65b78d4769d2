// Stand-in for the simulator (a whole engine, not rebuilt here): the settings of one run and the files it writes.
package inferno.sim;

import java.io.File;
import java.io.Serializable;

/** Times are in seconds. */
public class Param implements Serializable {
    private static final long serialVersionUID = 1L;

    public File outputDir;
    public String baseName;
    /** Whether the run logs each occupant's route and exit. */
    public final boolean debug;
    public boolean force_separation;
    /** The time step. */
    public double dt = 0.025;
    /** The run stops here if occupants are still inside. */
    public double maxTime = Double.POSITIVE_INFINITY;
    /** The interval of the rows of the CSV files. */
    public double dtCsv = 1;
    /** The interval of snapshots; 0 for none. */
    public double dtSnapshot;

    public Param(File outputDir, String baseName, boolean debug) {
        this.outputDir = outputDir;
        this.baseName = baseName;
        this.debug = debug;
    }

    /** The file of the output folder named after the base name with the suffix. */
    public File file(String suffix) {
        return new File(outputDir, baseName + suffix);
    }

    /** Every file that a run writes. */
    public File[] getOuputFiles() {
        return new File[] { file(".pfr"), file("_summary.txt"), file("_rooms.csv"), file("_doors.csv"),
                            file("_measurement-regions.csv"), file("_snapshots.ser") };
    }
}
