// Stand-in for the simulator (a whole engine, not rebuilt here): lists the snapshots of a run and opens one to go on from.
package inferno.io;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import inferno.sim.Engine;
import inferno.sim.Snapshots;

import merlin.data.scenario.ScenarioUtil.ScenarioOutputDir;

public class SnapshotReader {
    /** A snapshot: the scenario output it belongs to and its time in seconds. */
    public static class SnapshotInfo {
        public final ScenarioOutputDir outDir;
        public final double t;

        public SnapshotInfo(ScenarioOutputDir outDir, double t) {
            this.outDir = outDir;
            this.t = t;
        }
    }

    public static Collection<? extends SnapshotInfo> getSnapshots(ScenarioOutputDir outDir) throws IOException {
        return Snapshots.read(outDir.getSnapshotFilePath().toFile()).states.stream().map(s -> new SnapshotInfo(outDir, s.t)).toList();
    }

    /**
     * An engine that goes on from the snapshot at s.t.
     *
     * @param overwriteLater whether the later snapshots are dropped, for the run to write its own
     */
    public static Engine openSnapshot(File snapshotFile, SnapshotInfo s, boolean overwriteLater) throws IOException {
        Snapshots snapshots = Snapshots.read(snapshotFile);
        for (int i = 0; i < snapshots.states.size(); i++) {
            if (Math.abs(snapshots.states.get(i).t - s.t) < 1e-9) {
                // It goes on in the folder and under the name handed over, with the snapshot's other settings.
                snapshots.kb.getParams().outputDir = s.outDir.outputDirPath.toFile();
                snapshots.kb.getParams().baseName = s.outDir.baseName;
                return new Engine(snapshots, i, overwriteLater);
            }
        }
        throw new IOException(String.format("No snapshot at %s s in %s", s.t, snapshotFile));
    }
}
