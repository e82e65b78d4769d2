// Stand-in for the simulator (a whole engine, not rebuilt here): writes the summary file of a run.
package inferno.sim.output;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

/**
 * The summary of a run, {@code <root>_summary.txt}: for all occupants, each figure's header line
 * and then its Min, Max, Avg and StdDev lines; by behavior and by profile, a table with a row for
 * each item, its columns separated by tabs, ended by a blank line.
 */
public class SummaryWriter {
    public enum Headers {
        COMPLETION_TIMES_ALL_OCCS("Completion Times (All Occupants)"),
        TRAVEL_DISTANCE_ALL_OCCS("Travel Distance (All Occupants)"),
        COMPLETION_TIMES_BY_BEHAVIOR("Completion Times by Behavior"),
        COMPLETION_TIMES_BY_PROFILE("Completion Times by Profile"),
        MOVEMENT_DISTANCE_BY_BEHAVIOR("Movement Distance by Behavior"),
        MOVEMENT_DISTANCE_BY_PROFILE("Movement Distance by Profile"),
        TIME("Time (s)"),
        DISTANCE("Distance (m)");

        private final String d_text;

        Headers(String text) {
            d_text = text;
        }

        @Override
        public String toString() {
            return d_text;
        }
    }

    /** What one occupant did in a run. */
    public record OccResult(String behavior, String profile, double completionTime, double distance) {
    }

    public static Path write(Path folder, String root, Collection<OccResult> occs) throws IOException {
        StringBuilder out = new StringBuilder();
        allOccs(out, Headers.COMPLETION_TIMES_ALL_OCCS, occs, OccResult::completionTime, "s");
        allOccs(out, Headers.TRAVEL_DISTANCE_ALL_OCCS, occs, OccResult::distance, "m");
        itemized(out, Headers.COMPLETION_TIMES_BY_BEHAVIOR, occs, OccResult::behavior, OccResult::completionTime);
        itemized(out, Headers.COMPLETION_TIMES_BY_PROFILE, occs, OccResult::profile, OccResult::completionTime);
        itemized(out, Headers.MOVEMENT_DISTANCE_BY_BEHAVIOR, occs, OccResult::behavior, OccResult::distance);
        itemized(out, Headers.MOVEMENT_DISTANCE_BY_PROFILE, occs, OccResult::profile, OccResult::distance);
        Path file = folder.resolve(root + "_summary.txt");
        Files.write(file, out.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void allOccs(StringBuilder out, Headers header, Collection<OccResult> occs, ToDoubleFunction<OccResult> value, String unit) {
        double[] s = stats(occs, value);
        out.append(header).append('\n');
        String[] labels = { "Min:", "Max:", "Avg:", "StdDev:" };
        for (int i = 0; i < 4; i++) {
            out.append(String.format(Locale.US, "\t%s\t%.2f %s%n", labels[i], s[i], unit));
        }
        out.append('\n');
    }

    private static void itemized(StringBuilder out, Headers header, Collection<OccResult> occs, Function<OccResult, String> item, ToDoubleFunction<OccResult> value) {
        out.append(header).append("\n\tItem\tMin\tMax\tAvg\tStdDev\n");
        Map<String, List<OccResult>> byItem = occs.stream().collect(Collectors.groupingBy(item, TreeMap::new, Collectors.toList()));
        byItem.forEach((name, group) -> {
            double[] s = stats(group, value);
            out.append(String.format(Locale.US, "\t%s\t%.2f\t%.2f\t%.2f\t%.2f%n", name, s[0], s[1], s[2], s[3]));
        });
        out.append('\n');
    }

    /** Min, max, mean and standard deviation; NaN for no occupants. */
    private static double[] stats(Collection<OccResult> occs, ToDoubleFunction<OccResult> value) {
        DoubleSummaryStatistics st = occs.stream().mapToDouble(value).summaryStatistics();
        if (st.getCount() == 0) {
            return new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
        }
        double var = occs.stream().mapToDouble(o -> Math.pow(value.applyAsDouble(o) - st.getAverage(), 2)).sum() / st.getCount();
        return new double[] { st.getMin(), st.getMax(), st.getAverage(), Math.sqrt(var) };
    }
}
