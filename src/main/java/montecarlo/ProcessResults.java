/*
 * Collects per-case statistics from the summary text files of simulated .pth models and writes
 * combined CSV and HTML reports. main gathers the .pth files directly inside each folder argument.
 * It orders them by folder and numeric suffix, and finds the deepest folder that holds them all.
 * Each report reads every case's summary, turns each case into one row through a row format
 * (semicolon CSV or a script array for the HTML chart), appends an ALL row, and fills a bundled
 * template. The non-itemized reports take one block of four values per case, while the itemized
 * ones read a table of items and group the rows by item.
 */
package montecarlo;

import inferno.sim.output.SummaryWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import merlin.actions.InfernoUtil;

import thunderheadeng.io.TextFileEncoding;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class ProcessResults {
    /**
     * Every exception, including a bad folder argument or no .pth files at all, is printed, and
     * main then returns normally.
     */
    public static void main(String[] args) throws Exception {
        try{
            // process root folders and find all .pth files
            List<File> roots = new ArrayList<>();

            for (String arg : args) {
                File file = new File(arg);
                // Each argument must name an existing directory, and the first one that does not
                // stops the run before any file is read.
                if (!file.isDirectory()) {
                    throw new IllegalArgumentException(String.format("%s is not a directory.", arg));
                }
                roots.add(file);
            }

            // Only .pth files directly inside each root are listed, not those in subfolders.
            // listFiles returns null when a folder cannot be read, and that case counts as no
            // files.
            List<File> files = roots.stream()
                .flatMap(root -> Arrays.stream(Objects.requireNonNullElse(root.listFiles((dir, name) -> name.endsWith(".pth")), new File[0])))
                .toList();

            List<Path> outputFiles = new ArrayList<>();
            
            // With no arguments or no matching files the list is empty, and the exception thrown
            // here is caught at the end of main.
            if (files.isEmpty()) throw new NullPointerException("No .pth files exist in root directory.");

            for (File file : files) {
                outputFiles.add(Paths.get(file.getAbsolutePath()));
            }

            // primary sort should be by folder
            // secondary sort should be by index (within folder)
            outputFiles.sort((p1, p2) -> {
                // Within one folder the key is the integer between the last underscore of the full
                // path and the next dot, so model_2.pth sorts before model_12.pth, which a text
                // sort would reverse. A path whose last underscore is not followed by digits makes
                // parseInt throw, ending main through its catch.
                Path scenario1 = p1.getParent(); // example: outputs\behavior
                Path scenario2 = p2.getParent(); // example: outputs\cbt
                int scenarioCompare = scenario1.compareTo(scenario2);
                if (scenarioCompare != 0) return scenarioCompare;
                else {
                    String[] path1 = p1.toString().split("_");
                    String[] path2 = p2.toString().split("_");
                    int id1 = Integer.parseInt(path1[path1.length-1].split("\\.")[0]);
                    int id2 = Integer.parseInt(path2[path2.length-1].split("\\.")[0]);
                    if (id1 > id2) return 1;
                    if (id1 < id2) return -1;
                    else return 0;
                }
            });

            // Starts at the first file's folder and climbs until each file is under it. For
            // example, outputs/behavior and outputs/cbt give outputs. Summary files are written
            // here, and row ids are paths relative to it.
            Path outputDir = null;
            for (Path output : outputFiles) {
                if (outputDir == null) outputDir = output.getParent().toAbsolutePath();
                while (!output.toAbsolutePath().startsWith(outputDir)) {
                    outputDir = outputDir.getParent();
                }
            }

            
            // Each header gets a CSV here and an HTML report below. The label list of the HTML
            // call pairs with its headers by index, so both lists must keep the same order and
            // length.
            processNonItemizedDataCSV(outputDir, outputFiles, Arrays.asList(
                SummaryWriter.Headers.COMPLETION_TIMES_ALL_OCCS,
                SummaryWriter.Headers.TRAVEL_DISTANCE_ALL_OCCS
            ));

            processNonItemizedDataHTML(outputDir, outputFiles, Arrays.asList(
                SummaryWriter.Headers.COMPLETION_TIMES_ALL_OCCS,
                SummaryWriter.Headers.TRAVEL_DISTANCE_ALL_OCCS
            ), Arrays.asList(
                SummaryWriter.Headers.TIME.toString(),
                SummaryWriter.Headers.DISTANCE.toString()
            ));

            processItemizedData(outputDir, outputFiles, Arrays.asList(
                SummaryWriter.Headers.COMPLETION_TIMES_BY_BEHAVIOR,
                SummaryWriter.Headers.COMPLETION_TIMES_BY_PROFILE,
                SummaryWriter.Headers.MOVEMENT_DISTANCE_BY_BEHAVIOR,
                SummaryWriter.Headers.MOVEMENT_DISTANCE_BY_PROFILE
            ));
        } catch (Exception e) {
            // handle errors
            e.printStackTrace();
        }
    }

    /**
     * Only these six headers map to a file name; any other header throws.
     */
    private static String getFilenameForHeader(SummaryWriter.Headers header) {
        // Each branch passes the header's display text, its enum name in lower case as the
        // fallback, and ten tries. The result has no extension, and callers add .csv or .html.
        if (header == SummaryWriter.Headers.COMPLETION_TIMES_ALL_OCCS) {
            return intlHeaderToFilename(header.toString(), header.name().toLowerCase(), 10);
        } else if (header == SummaryWriter.Headers.TRAVEL_DISTANCE_ALL_OCCS) {
            return intlHeaderToFilename(header.toString(), header.name().toLowerCase(), 10);
        } else if (header == SummaryWriter.Headers.COMPLETION_TIMES_BY_BEHAVIOR) {
            return intlHeaderToFilename(header.toString(), header.name().toLowerCase(), 10);
        } else if (header == SummaryWriter.Headers.COMPLETION_TIMES_BY_PROFILE) {
            return intlHeaderToFilename(header.toString(), header.name().toLowerCase(), 10);
        } else if (header == SummaryWriter.Headers.MOVEMENT_DISTANCE_BY_BEHAVIOR) {
            return intlHeaderToFilename(header.toString(), header.name().toLowerCase(), 10);
        } else if (header == SummaryWriter.Headers.MOVEMENT_DISTANCE_BY_PROFILE) {
            return intlHeaderToFilename(header.toString(), header.name().toLowerCase(), 10);
        } else throw new IllegalArgumentException(header.toString());
    }

    /**
     * Shortens the text one character at a time until, with .tmp appended, it parses as a path on
     * this file system, and returns that prefix. At most min(tries, length - 1) checks run: a text
     * of length 4 gets checks at lengths 4, 3 and 2, and one of length 1 gets none. When no check
     * passes, the fallback is returned.
     */
    private static String intlHeaderToFilename(String header, String fallback, int tries) {
        int triesRemaining = Math.min(tries, header.length()-1);
        while (0 < triesRemaining) {
            triesRemaining--;
            try {
                String fn = new File(header + ".tmp").getPath();
                // new File does not validate the name; Paths.get is what throws
                // InvalidPathException for characters the platform rejects.
                Paths.get(fn);
                return header;
            } catch (InvalidPathException e) {
                // try, try again
            }
            header = header.substring(0, header.length()-1);
        }
        return fallback;
    }

    /**
     * Plain mean: 2.0 and 4.0 give 3.0. An empty list divides 0 by 0 and yields NaN.
     */
    private static double getAverageOfAverages(List<Double> averages) {
        int length = averages.size();
        return averages.stream().mapToDouble(d -> d).sum()/length;
    }

    /**
     * Root mean square of the deviations: 3 and 4 give sqrt((9 + 16) / 2) ≈ 3.54. Empty input
     * gives NaN.
     */
    private static double getAverageStdDev(List<Double> stddevs) {
        int length = stddevs.size();
        return Math.sqrt(stddevs.stream().mapToDouble(d -> d * d).sum()/length);
    }

    /**
     * Builds the rows for one header: one per readable case in list order, then the ALL row. ALL
     * takes the least min, the greatest max, the mean of the averages and the root mean square of
     * the deviations of the cases read.
     */
    public static OutputData processOutputData(OutputRowFormat format, SummaryWriter.Headers header, Path outputDir, List<Path> outputFiles) throws Exception {
        StringBuilder data = new StringBuilder();
        double all_min = Double.MAX_VALUE;
        double all_max = 0;
        List<Double> averages = new ArrayList<>();
        List<Double> stddevs = new ArrayList<>();
        for (Path fp : outputFiles) {
            try {
                NonItemizedResult nir = parseNonItemizedData(fp, header.toString());
                // outputDir is an ancestor of every file, so the id is a relative path such as
                // cbt/model_3.pth.
                String id = outputDir.relativize(fp).toString();
                all_min = Math.min(all_min, nir.min);
                all_max = Math.max(all_max, nir.max);
                averages.add(nir.avg);
                stddevs.add(nir.stddev);
                String dataRow = format.format(id, nir.min, nir.max, nir.avg, nir.stddev);
                data.append(dataRow);
                
            } catch (Exception e) {
                // An unreadable summary is reported and skipped, so it has no row and the ALL
                // row covers the files read. If none were read, min stays at Double.MAX_VALUE and
                // the averages are NaN.
                e.printStackTrace();
                continue;
            }
        }
        data.append(format.format("ALL", all_min, all_max, getAverageOfAverages(averages), getAverageStdDev(stddevs)));
        return new OutputData(data);
    }

    /**
     * Writes one CSV per header into outputFolder, replacing any file of the same name. The
     * template is loaded again for every header, and its {DATA} placeholder takes all rows
     * including ALL.
     */
    public static void processNonItemizedDataCSV(Path outputFolder, List<Path> outputFiles, List<SummaryWriter.Headers> headers) throws Exception {
        for (SummaryWriter.Headers header : headers) {
            OutputData output = processOutputData(DATA_CSV, header, outputFolder, outputFiles);
            String template = loadTemplate("non-itemized-result.csv.template");
            template = template.replace("{DATA}", output.data.toString());
            Path fn = outputFolder.resolve(getFilenameForHeader(header)+".csv");
            Files.write(fn, template.getBytes(StandardCharsets.UTF_8));
            System.out.printf(" -> %s%n", fn.getFileName()!=null ? fn.getFileName() : "");
        }
    }

    /**
     * Same loop as the CSV writer, but with the script-array rows and more placeholders.
     * v_axis_labels.get(i) labels the chart for headers.get(i), so a shorter label list throws
     * IndexOutOfBoundsException after the earlier reports are written.
     */
    public static void processNonItemizedDataHTML(Path outputFolder, List<Path> outputFiles, List<SummaryWriter.Headers> headers, List<String> v_axis_labels) throws Exception {
        for (int i = 0; i < headers.size(); i++) {
            OutputData output = processOutputData(DATA_HTML, headers.get(i), outputFolder, outputFiles);
        
            String template = loadTemplate("non-itemized-result.html.template");
            // {LANG} takes the default locale's text form, such as en_US, and replace fills every
            // occurrence of a placeholder.
            template = template.replace("{LANG}", Locale.getDefault().toString());
            template = template.replace("{DATA}", output.data.toString());
            template = template.replace("{TITLE}", headers.get(i).toString());
            template = template.replace("{H_AXIS_TITLE}", "Case");
            template = template.replace("{V_AXIS_TITLE}", v_axis_labels.get(i));
            Path fn = outputFolder.resolve(getFilenameForHeader(headers.get(i))+".html");
            Files.write(fn, template.getBytes(StandardCharsets.UTF_8));
            System.out.printf(" -> %s%n", fn.getFileName()!=null ? fn.getFileName() : "");
        }
    }

    private static String loadTemplate(String fn) throws Exception {
        StringBuilder data = new StringBuilder();
        // The name has no leading slash, so it is resolved among class path resources in the
        // package of CreateCases. A missing resource gives null here, and building the reader then
        // throws.
        InputStream instrm = CreateCases.class.getResourceAsStream(fn);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(instrm, StandardCharsets.UTF_8))) {
            // Lines are rejoined with \n whatever their original endings were, and a final newline
            // is always added.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                data.append(line).append("\n");
            }
        }
        return data.toString();
    }

    /**
     * Opens <folder>/<base>/<base>_summary.txt beside the .pth file and skips to the first line
     * starting with the header text. It reads the next four lines as min, max, avg and stddev in
     * that order, taking from each the token after its first run of spaces or tabs. If the header
     * never appears, readLine returns null and startsWith throws, and the caller reports and skips
     * that case.
     */
    private static NonItemizedResult parseNonItemizedData(Path fn, String header) throws Exception {
        String baseName = InfernoUtil.rootFn(fn.toString());
        Path summaryFn = fn.getParent().resolve(baseName).resolve(baseName+"_summary.txt");
        try (BufferedReader reader = TextFileEncoding.buildEncodeSafeReader(new FileInputStream(summaryFn.toFile()))) {
            String line = reader.readLine();
            while (!line.startsWith(header)) line = reader.readLine();
            // fn	min	max	avg	stddev	
            return new NonItemizedResult(
                fn.getFileName().toString(),
                theUtil.parseDoubleRobust(reader.readLine().trim().split("[ \t]+")[1]),
                theUtil.parseDoubleRobust(reader.readLine().trim().split("[ \t]+")[1]),
                theUtil.parseDoubleRobust(reader.readLine().trim().split("[ \t]+")[1]),
                theUtil.parseDoubleRobust(reader.readLine().trim().split("[ \t]+")[1])
            );
        }
    }

    /**
     * For each header, one CSV and one HTML with a row per item and case, in the form of the
     * non-itemized ones, and an ALL row per item.
     */
    public static void processItemizedData(Path outputFolder, List<Path> outputFiles, List<SummaryWriter.Headers> headers) throws Exception {
        // Headers are handled independently, and each one rereads every summary.
        for (SummaryWriter.Headers header : headers) {
            // item -> the row of each case that lists it, in case order
            Map<String, List<Pair<String, NonItemizedResult>>> items = new TreeMap<>();
            for (Path fp : outputFiles) {
                try {
                    String id = outputFolder.relativize(fp).toString();
                    // A case that lacks an item adds no row for it, so items can have different
                    // numbers of rows.
                    parseItemizedData(fp, header.toString()).forEach((item, nir) ->
                        items.computeIfAbsent(item, k -> new ArrayList<>()).add(new Pair<>(id, nir)));
                } catch (Exception e) {
                    // As for the non-itemized data, an unreadable summary is reported and skipped.
                    e.printStackTrace();
                    continue;
                }
            }
            StringBuilder csv = new StringBuilder();
            StringBuilder html = new StringBuilder();
            // The TreeMap orders items by String comparison, so both files list the items in that
            // order, each with its case rows followed by its ALL row.
            for (Map.Entry<String, List<Pair<String, NonItemizedResult>>> item : items.entrySet()) {
                appendItemRows(csv, DATA_CSV, item.getKey(), item.getValue());
                appendItemRows(html, DATA_HTML, item.getKey(), item.getValue());
            }
            String fn = getFilenameForHeader(header);
            Path csvFn = outputFolder.resolve(fn + ".csv");
            // The itemized CSV reuses the non-itemized template, with only {DATA} filled.
            Files.write(csvFn, loadTemplate("non-itemized-result.csv.template").replace("{DATA}", csv).getBytes(StandardCharsets.UTF_8));
            System.out.printf(" -> %s%n", csvFn.getFileName());

            // Completion-time headers label the vertical axis with TIME, and the movement-distance
            // headers use DISTANCE.
            boolean time = header == SummaryWriter.Headers.COMPLETION_TIMES_BY_BEHAVIOR || header == SummaryWriter.Headers.COMPLETION_TIMES_BY_PROFILE;
            String template = loadTemplate("non-itemized-result.html.template");
            template = template.replace("{LANG}", Locale.getDefault().toString());
            template = template.replace("{DATA}", html);
            template = template.replace("{TITLE}", header.toString());
            template = template.replace("{H_AXIS_TITLE}", "Case");
            template = template.replace("{V_AXIS_TITLE}", (time ? SummaryWriter.Headers.TIME : SummaryWriter.Headers.DISTANCE).toString());
            Path htmlFn = outputFolder.resolve(fn + ".html");
            Files.write(htmlFn, template.getBytes(StandardCharsets.UTF_8));
            System.out.printf(" -> %s%n", htmlFn.getFileName());
        }
    }

    /** The rows of one item, "item: case", then "item: ALL" from all of them. */
    private static void appendItemRows(StringBuilder data, OutputRowFormat format, String item, List<Pair<String, NonItemizedResult>> rows) {
        // Same aggregation as processOutputData, restricted to one item. Row ids join the item and
        // the case id, for example "A: cbt/model_3.pth".
        double all_min = Double.MAX_VALUE;
        double all_max = 0;
        List<Double> averages = new ArrayList<>();
        List<Double> stddevs = new ArrayList<>();
        for (Pair<String, NonItemizedResult> row : rows) {
            NonItemizedResult nir = row.v2;
            all_min = Math.min(all_min, nir.min);
            all_max = Math.max(all_max, nir.max);
            averages.add(nir.avg);
            stddevs.add(nir.stddev);
            data.append(format.format(item + ": " + row.v1, nir.min, nir.max, nir.avg, nir.stddev));
        }
        data.append(format.format(item + ": ALL", all_min, all_max, getAverageOfAverages(averages), getAverageStdDev(stddevs)));
    }

    /**
     * Reads the header's table from the case's summary: after the header line a line of column
     * names, then one line per item, "item, min, max, avg, stddev" separated by tabs, up to a blank
     * line.
     */
    private static Map<String, NonItemizedResult> parseItemizedData(Path fn, String header) throws Exception {
        String baseName = InfernoUtil.rootFn(fn.toString());
        Path summaryFn = fn.getParent().resolve(baseName).resolve(baseName+"_summary.txt");
        // Keeps items in table order. A repeated item name keeps its first position but takes the
        // values of its last line.
        Map<String, NonItemizedResult> items = new LinkedHashMap<>();
        try (BufferedReader reader = TextFileEncoding.buildEncodeSafeReader(new FileInputStream(summaryFn.toFile()))) {
            String line = reader.readLine();
            while (!line.startsWith(header)) line = reader.readLine();
            // Skips the column-name line.
            reader.readLine();
            for (line = reader.readLine(); line != null && !line.isBlank(); line = reader.readLine()) {
                // Splitting only on tabs lets item names contain spaces. A line with fewer than
                // five fields throws, and the caller then drops the whole case for this header.
                String[] cols = line.trim().split("\t+");
                items.put(cols[0], new NonItemizedResult(fn.getFileName().toString(),
                    theUtil.parseDoubleRobust(cols[1]), theUtil.parseDoubleRobust(cols[2]),
                    theUtil.parseDoubleRobust(cols[3]), theUtil.parseDoubleRobust(cols[4])));
            }
        }
        return items;
    }

    /**
     * Turns one case's or group's statistics into a report row. DATA_CSV and DATA_HTML are the two
     * forms.
     */
    private interface OutputRowFormat {
        String format(String id, double min, double max, double avg, double stddev);
    }
    public static class OutputData {
        public final StringBuilder data;
        public OutputData(StringBuilder data) {
            this.data = data;
        }
    }

    /**
     * Statistics of one case, or of one item in a case, with fn the .pth file name they came from.
     */
    public static class NonItemizedResult {
        public final double min;
        public final double max;
        public final double avg;
        public final double stddev;
        public final String fn;
        public NonItemizedResult(String fn, double min, double max, double avg, double stddev) {
            this.fn = fn;
            this.min = min;
            this.max = max;
            this.avg = avg;
            this.stddev = stddev;
        }
    }

    /**
     * Seven semicolon-separated fields with two decimals in the default locale: id, min, max, avg
     * - stddev, avg + stddev, avg, stddev. For example, min 1, max 9, avg 5 and stddev 2 give
     * id;1.00;9.00;3.00;7.00;5.00;2.00 and a line separator.
     */
    private static final OutputRowFormat DATA_CSV = (String id, double min, double max, double avg, double stddev) -> {
        return String.format("%s;%.2f;%.2f;%.2f;%.2f;%.2f;%.2f%n",
            id, min, max, avg-stddev, avg+stddev, avg, stddev
        );
    };
    /**
     * Locale.US keeps dot decimals inside the script array. Fields go in the order max,
     * avg-stddev, avg+stddev, min. Each row starts on a new indented line and ends with a comma.
     * Backslashes and apostrophes in the id are escaped for the single-quoted script string.
     */
    private static final OutputRowFormat DATA_HTML = (String id, double min, double max, double avg, double stddev) -> {
        // For example, min 1, max 9, avg 5, stddev 2 and id a'b give ['a\'b', 9.00, 3.00, 7.00,
        // 1.00], on a new line.
        return String.format(Locale.US, "%n\t\t\t\t\t['%s', %.2f, %.2f, %.2f, %.2f],",
            id.replace("\\", "\\\\").replace("'", "\\'"), max, avg-stddev, avg+stddev, min
        );
    };

}
