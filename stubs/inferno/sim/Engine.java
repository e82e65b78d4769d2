// Stand-in for the simulator (a whole engine, not rebuilt here): walks each occupant along its route, step by step, and writes the results.
package inferno.sim;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;

import inferno.sim.output.SummaryWriter;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;

/**
 * A run of a KB. Each occupant walks at its speed along its route; each step of Param.dt moves it
 * speed * dt further, and it is out at the end of the step in which it reaches its exit. The run
 * ends when every occupant with a route is out, at Param.maxTime, or when cancelled, and then
 * writes the results file, the summary and the CSV files. Observers get an IPropertySet of the
 * META_ keys at each state change and every half second of simulated time. The steps are paced to
 * at most PREF_SPEEDUP simulated seconds a second (10 unless the preferences say otherwise), so
 * that a run can be followed, paused and stopped.
 */
@SuppressWarnings("deprecation")
public class Engine extends Observable {
    public enum State {
        READY, RUNNING, PAUSED, FINISHED, CANCELED
    }

    public static final IPropertySet.Prop<State> META_STATE = new IPropertySet.Prop<>("inferno.state", State.READY);
    /** Simulated time, s. */
    public static final IPropertySet.Prop<Double> META_TIME = new IPropertySet.Prop<>("inferno.time", 0.0);
    /** Occupants still inside. */
    public static final IPropertySet.Prop<Integer> META_REMAINING = new IPropertySet.Prop<>("inferno.remaining", 0);
    public static final IPropertySet.Prop<Integer> META_TOTAL = new IPropertySet.Prop<>("inferno.total", 0);

    /** The preference of how many simulated seconds a run may take a second. */
    public static final String PREF_SPEEDUP = "inferno.speedup";
    private static final Logger LOGGER = Logger.getLogger(Engine.class.getName());

    /** Where a run stands; a snapshot is a copy of it. */
    public static class SimState implements Serializable {
        private static final long serialVersionUID = 1L;
        public double t;
        final double[] walked;
        /** Time out, NaN while inside. */
        final double[] out;
        /** Doors of its route passed. */
        final int[] passed;
        /** -1 when out. */
        final int[] room;
        final int[] doorCount;
        final int[] doorCountAtRow;
        double lastRow = Double.NaN;
        double nextSnapshot;
        final List<String> roomRows = new ArrayList<>();
        final List<String> doorRows = new ArrayList<>();
        final List<String> regionRows = new ArrayList<>();

        SimState(KB kb) {
            int n = kb.getOccupants().size();
            walked = new double[n];
            out = new double[n];
            Arrays.fill(out, Double.NaN);
            passed = new int[n];
            room = kb.getOccupants().stream().mapToInt(KB.Occupant::room).toArray();
            doorCount = new int[kb.getDoors().size()];
            doorCountAtRow = new int[doorCount.length];
            nextSnapshot = kb.getParams().dtSnapshot;
        }

        SimState copy() {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream o = new ObjectOutputStream(bytes)) {
                    o.writeObject(this);
                }
                return (SimState) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final KB d_kb;
    private final Param d_param;
    private final Snapshots d_snapshots;
    private final SimState d_state;
    private volatile State d_runState = State.READY;
    private volatile boolean d_cancel;
    private volatile boolean d_pause;
    private volatile boolean d_snapshotAsked;
    private volatile boolean d_finished;
    private Thread d_thread;
    private double d_speedup;
    private Throwable d_failure;
    private DebugView d_vis;

    public static int getNumProcThreads() {
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }

    /**
     * A new run of the KB, which must have been initialized.
     *
     * @param observer observes the run from the start; may be null
     */
    public Engine(KB kb, Param param, Observer observer) {
        d_kb = kb;
        d_param = param;
        d_snapshots = new Snapshots(kb);
        d_state = new SimState(kb);
        if (observer != null) {
            addObserver(observer);
        }
    }

    /** A run that goes on from the snapshot at index; with dropLater the later ones go. */
    public Engine(Snapshots snapshots, int index, boolean dropLater) {
        d_kb = snapshots.kb;
        d_param = snapshots.kb.getParams();
        d_snapshots = snapshots;
        d_state = snapshots.states.get(index).copy();
        if (dropLater) {
            snapshots.states.subList(index + 1, snapshots.states.size()).clear();
        }
    }

    /** Starts the run in a thread of its own. */
    public synchronized void run(TeciProps prefs) {
        d_speedup = Double.parseDouble(prefs.getProperty(PREF_SPEEDUP, "10"));
        d_thread = new Thread(() -> {
            try {
                simulate();
            } catch (Throwable t) {
                d_failure = t;
                LOGGER.severe("The simulation failed: " + t);
            } finally {
                d_finished = true;
                d_runState = d_cancel ? State.CANCELED : State.FINISHED;
                tell();
            }
        }, "Simulation " + d_param.baseName);
        d_runState = State.RUNNING;
        d_thread.start();
    }

    /** Waits for the run's end, looking every ms milliseconds. */
    public void waitUntilFinished(long ms) throws FileNotFoundException, ExecutionException {
        try {
            while (d_thread != null && d_thread.isAlive()) {
                d_thread.join(ms);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExecutionException(e);
        }
        if (d_failure instanceof FileNotFoundException f) {
            throw f;
        } else if (d_failure != null) {
            throw new ExecutionException(d_failure);
        }
    }

    public boolean wasCanceled() {
        return d_cancel;
    }

    public boolean isFinished() {
        return d_finished;
    }

    public synchronized void cancel() {
        d_cancel = true;
        notifyAll();
    }

    public synchronized void pause() {
        d_pause = true;
    }

    public synchronized void resume() {
        d_pause = false;
        notifyAll();
    }

    /** Writes a snapshot at the next step, or at the end if the run ends first. */
    public void scheduleSnapshot() {
        d_snapshotAsked = true;
    }

    /** Opens a window that shows the occupants walk. */
    public void showVis() {
        javax.swing.SwingUtilities.invokeLater(() -> {
            if (d_vis == null) {
                d_vis = new DebugView(this);
                addObserver(d_vis);
            }
            d_vis.setVisible(true);
            d_vis.toFront();
        });
    }

    KB getKB() {
        return d_kb;
    }

    /** Where the occupant is now. */
    Point3d position(int occ) {
        int[] route = d_kb.getRoute(occ);
        if (route == null) {
            return d_kb.getOccupants().get(occ).pos();
        }
        Point3d[] pts = d_kb.getRoutePoints(occ);
        double left = d_state.walked[occ];
        for (int i = 1; i < pts.length; i++) {
            double len = pts[i - 1].distance(pts[i]);
            if (left <= len) {
                Point3d p = new Point3d();
                p.interpolate(pts[i - 1], pts[i], len == 0 ? 1 : left / len);
                return p;
            }
            left -= len;
        }
        return pts[pts.length - 1];
    }

    boolean isOut(int occ) {
        return !Double.isNaN(d_state.out[occ]);
    }

    private int remaining() {
        return (int) Arrays.stream(d_state.out).filter(Double::isNaN).count();
    }

    private boolean anyWalking() {
        for (int i = 0; i < d_state.out.length; i++) {
            if (Double.isNaN(d_state.out[i]) && d_kb.getRoute(i) != null) {
                return true;
            }
        }
        return false;
    }

    private void tell() {
        Map<IPropertySet.Prop<?>, Object> meta = Map.of(META_STATE, d_runState, META_TIME, d_state.t,
                                                        META_REMAINING, remaining(), META_TOTAL, d_state.out.length);
        setChanged();
        notifyObservers(new IPropertySet() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(Prop<T> prop) {
                return meta.containsKey(prop) ? (T) meta.get(prop) : prop.defVal;
            }
        });
    }

    private void simulate() throws IOException {
        List<KB.Occupant> occs = d_kb.getOccupants();
        LOGGER.info(String.format(Locale.US, "%s: %d occupants, %d rooms, %d doors, from t = %.2f s", d_param.baseName,
                                  occs.size(), d_kb.getRooms().size(), d_kb.getDoors().size(), d_state.t));
        for (int i = 0; i < occs.size(); i++) {
            KB.Occupant o = occs.get(i);
            int[] route = d_kb.getRoute(i);
            if (route == null) {
                LOGGER.warning(o.name() + " cannot reach an exit and stays inside.");
            } else if (d_param.debug) {
                Point3d[] pts = d_kb.getRoutePoints(i);
                double len = 0;
                for (int k = 1; k < pts.length; k++) {
                    len += pts[k - 1].distance(pts[k]);
                }
                LOGGER.info(String.format(Locale.US, "%s (%s, %.2f m/s): route %s, %.2f m", o.name(), o.profile(), o.speed(),
                                          Arrays.stream(route).mapToObj(d -> d_kb.getDoors().get(d).name()).collect(Collectors.joining(", ")), len));
            }
        }
        tell();
        if (Double.isNaN(d_state.lastRow)) {
            // A new run, not a resume: an earlier run's snapshots go.
            d_param.file("_snapshots.ser").delete();
            addRows();
        }
        long wall0 = System.nanoTime();
        double t0 = d_state.t;
        double nextTell = d_state.t + 0.5;
        double nextLog = Math.floor(d_state.t / 10) * 10 + 10;
        while (!d_cancel && anyWalking() && d_state.t < d_param.maxTime - 1e-9) {
            if (d_pause && waitWhilePaused()) {
                wall0 = System.nanoTime();
                t0 = d_state.t;
            }
            if (d_cancel) {
                break;
            }
            step();
            if (d_state.t >= d_state.lastRow + d_param.dtCsv - 1e-9) {
                addRows();
            }
            if (d_param.dtSnapshot > 0 && d_state.t >= d_state.nextSnapshot - 1e-9) {
                d_state.nextSnapshot += d_param.dtSnapshot;
                snapshot();
            }
            if (d_snapshotAsked) {
                snapshot();
            }
            if (d_state.t >= nextLog) {
                LOGGER.info(String.format(Locale.US, "t = %.1f s: %d of %d occupants inside", d_state.t, remaining(), occs.size()));
                nextLog += 10;
            }
            if (d_state.t >= nextTell) {
                tell();
                nextTell += 0.5;
            }
            double ahead = (d_state.t - t0) / d_speedup - (System.nanoTime() - wall0) / 1e9;
            if (ahead > 0.002) {
                try {
                    Thread.sleep((long) (ahead * 1000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    d_cancel = true;
                }
            }
        }
        if (d_snapshotAsked) {
            snapshot();
        }
        if (d_state.t > d_state.lastRow + 1e-9) {
            addRows();
        }
        LOGGER.info(String.format(Locale.US, "%s at t = %.2f s: %d of %d occupants out", d_cancel ? "Stopped" : "Finished",
                                  d_state.t, occs.size() - remaining(), occs.size()));
        writeResults();
    }

    /** @return whether it paused */
    private synchronized boolean waitWhilePaused() {
        if (!d_pause || d_cancel) {
            return false;
        }
        d_runState = State.PAUSED;
        tell();
        LOGGER.info(String.format(Locale.US, "Paused at t = %.2f s", d_state.t));
        while (d_pause && !d_cancel) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                d_cancel = true;
            }
        }
        d_runState = State.RUNNING;
        tell();
        if (!d_cancel) {
            LOGGER.info(String.format(Locale.US, "Resumed at t = %.2f s", d_state.t));
        }
        return true;
    }

    private void step() {
        SimState s = d_state;
        s.t += d_param.dt;
        for (int i = 0; i < s.walked.length; i++) {
            int[] route = d_kb.getRoute(i);
            if (route == null || !Double.isNaN(s.out[i])) {
                continue;
            }
            s.walked[i] += d_kb.getOccupants().get(i).speed() * d_param.dt;
            Point3d[] pts = d_kb.getRoutePoints(i);
            double reach = 0;
            for (int k = 1; k <= s.passed[i]; k++) {
                reach += pts[k - 1].distance(pts[k]);
            }
            while (s.passed[i] < route.length && s.walked[i] >= reach + pts[s.passed[i]].distance(pts[s.passed[i] + 1]) - 1e-9) {
                reach += pts[s.passed[i]].distance(pts[s.passed[i] + 1]);
                KB.Door door = d_kb.getDoors().get(route[s.passed[i]]);
                s.doorCount[route[s.passed[i]]]++;
                s.room[i] = door.room1() == s.room[i] ? door.room2() : door.room1();
                s.passed[i]++;
            }
            if (s.passed[i] == route.length) {
                s.walked[i] = reach;
                s.out[i] = s.t;
                if (d_param.debug) {
                    LOGGER.info(String.format(Locale.US, "t = %.2f s: %s left by %s", s.t, d_kb.getOccupants().get(i).name(),
                                              d_kb.getDoors().get(route[route.length - 1]).name()));
                }
            }
        }
    }

    /** Adds the rows of the CSV files for the time now. */
    private void addRows() {
        SimState s = d_state;
        String time = String.format(Locale.US, "%.2f", s.t);
        int[] counts = new int[d_kb.getRooms().size()];
        for (int r : s.room) {
            if (r >= 0) {
                counts[r]++;
            }
        }
        s.roomRows.add(time + Arrays.stream(counts).mapToObj(c -> "," + c).collect(Collectors.joining()));
        double dt = Double.isNaN(s.lastRow) ? 0 : s.t - s.lastRow;
        StringBuilder doors = new StringBuilder(time);
        for (int d = 0; d < s.doorCount.length; d++) {
            doors.append(String.format(Locale.US, ",%.3f", dt > 0 ? (s.doorCount[d] - s.doorCountAtRow[d]) / dt : 0.0));
            s.doorCountAtRow[d] = s.doorCount[d];
        }
        s.doorRows.add(doors.toString());
        s.regionRows.add(time);
        s.lastRow = s.t;
    }

    private void snapshot() throws IOException {
        d_snapshotAsked = false;
        d_snapshots.states.removeIf(st -> st.t >= d_state.t - 1e-9);
        d_snapshots.states.add(d_state.copy());
        File file = d_param.file("_snapshots.ser");
        d_snapshots.write(file);
        LOGGER.info(String.format(Locale.US, "Snapshot at t = %.2f s written to %s", d_state.t, file));
    }

    private static String csvName(String name) {
        return name.contains(",") || name.contains("\"") ? "\"" + name.replace("\"", "\"\"") + "\"" : name;
    }

    private static void writeLines(File file, List<String> lines) throws FileNotFoundException {
        try (PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            lines.forEach(w::println);
        }
    }

    private void writeResults() throws IOException {
        SimState s = d_state;
        List<String> rooms = new ArrayList<>(List.of("Time (s)" + d_kb.getRooms().stream().map(r -> "," + csvName(r.name())).collect(Collectors.joining())));
        rooms.addAll(s.roomRows);
        List<String> doors = new ArrayList<>(List.of("Time (s)" + d_kb.getDoors().stream().map(d -> "," + csvName(d.name()) + " (pers/s)").collect(Collectors.joining())));
        doors.addAll(s.doorRows);
        List<String> regions = new ArrayList<>(List.of("Time (s)"));
        regions.addAll(s.regionRows);
        writeLines(d_param.file("_rooms.csv"), rooms);
        writeLines(d_param.file("_doors.csv"), doors);
        writeLines(d_param.file("_measurement-regions.csv"), regions);

        List<SummaryWriter.OccResult> results = new ArrayList<>();
        for (int i = 0; i < s.out.length; i++) {
            if (!Double.isNaN(s.out[i])) {
                KB.Occupant o = d_kb.getOccupants().get(i);
                results.add(new SummaryWriter.OccResult(o.behavior(), o.profile(), s.out[i], s.walked[i]));
            }
        }
        SummaryWriter.write(d_param.outputDir.toPath(), d_param.baseName, results);

        List<String> pfr = List.of("version=V01",
                                   "name=" + d_param.baseName,
                                   String.format(Locale.US, "time=%.2f", s.t),
                                   "completed=" + !d_cancel,
                                   "occupants=" + s.out.length,
                                   "occupantsOut=" + results.size(),
                                   "summary=" + d_param.file("_summary.txt").getName(),
                                   "rooms=" + d_param.file("_rooms.csv").getName(),
                                   "doors=" + d_param.file("_doors.csv").getName(),
                                   "regions=" + d_param.file("_measurement-regions.csv").getName());
        writeLines(d_param.file(".pfr"), pfr);
        LOGGER.info("Results written to " + d_param.outputDir);
    }
}
