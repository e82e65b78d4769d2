// Stand-in for the maker's shared library (not available): checks a fire model's .smv index file and reads its PL3D and XYZ sections.
package thunderheadeng.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A section of an .smv file starts with its keyword at the start of a line and holds the indented
 * lines after it. "XYZ" names a grid file; "PL3D time mesh" names a PLOT3D file (.q) on the next
 * line, then each quantity in three lines: its label, short label and unit.
 */
public class SmvParseUtil {
    public enum SmvSectionType { PL3D, XYZ }

    public interface ISmvSectionData {
        /** The file the section names, relative to the .smv file's folder. */
        String fileName();
    }

    public record XYZSectionData(String fileName) implements ISmvSectionData {
    }

    /** @param quantities label, short label and unit of each quantity */
    public record Pl3dSectionData(float time, String fileName, List<String[]> quantities) implements ISmvSectionData {
    }

    /** Whether the file can be read as such an index: a readable text with a GRID section. */
    public static boolean isSmvValid(File f) {
        try {
            return Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1).stream()
                .map(String::trim).anyMatch(l -> l.equals("GRID") || l.startsWith("GRID "));
        } catch (IOException e) {
            return false;
        }
    }

    /** The sections of the given types in the file, in file order. */
    public static Collection<ISmvSectionData> parseSmv(String smvFile, SmvSectionType... types) throws IOException {
        Set<SmvSectionType> wanted = EnumSet.noneOf(SmvSectionType.class);
        wanted.addAll(List.of(types));
        List<String> lines = Files.readAllLines(Path.of(smvFile), StandardCharsets.ISO_8859_1);
        List<ISmvSectionData> sections = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String[] head = lines.get(i).trim().split("\\s+");
            if (isBody(lines.get(i)) || head[0].isEmpty()) {
                continue;
            }
            List<String> body = new ArrayList<>();
            for (int j = i + 1; j < lines.size() && isBody(lines.get(j)); j++) {
                body.add(lines.get(j).trim());
            }
            if (body.isEmpty()) {
                continue;
            }
            if (head[0].equals("XYZ") && wanted.contains(SmvSectionType.XYZ)) {
                sections.add(new XYZSectionData(body.get(0)));
            } else if (head[0].equals("PL3D") && wanted.contains(SmvSectionType.PL3D)) {
                List<String[]> quantities = new ArrayList<>();
                for (int q = 1; q + 2 < body.size(); q += 3) {
                    quantities.add(new String[] { body.get(q), body.get(q + 1), body.get(q + 2) });
                }
                try {
                    sections.add(new Pl3dSectionData(Float.parseFloat(head[1]), body.get(0), quantities));
                } catch (RuntimeException e) {
                    throw new IOException("Bad PL3D line " + (i + 1) + " in " + smvFile, e);
                }
            }
        }
        return sections;
    }

    private static boolean isBody(String line) {
        return !line.isBlank() && Character.isWhitespace(line.charAt(0));
    }

    public static boolean checkHasXYZ(Collection<ISmvSectionData> sections) {
        return sections.stream().anyMatch(XYZSectionData.class::isInstance);
    }

    /** Whether there are sections of the type and each names a readable file in dir. */
    public static boolean testValidityForResultType(File dir, Collection<ISmvSectionData> sections, Class<? extends ISmvSectionData> type) {
        List<ISmvSectionData> ofType = sections.stream().filter(type::isInstance).toList();
        return !ofType.isEmpty() && ofType.stream().map(s -> new File(dir, s.fileName())).allMatch(f -> f.isFile() && f.canRead());
    }

    /** The times of the PLOT3D files, ascending. */
    public static Set<Float> getPl3dTimes(Collection<ISmvSectionData> sections) {
        Set<Float> times = new TreeSet<>();
        sections.stream().filter(Pl3dSectionData.class::isInstance).forEach(s -> times.add(((Pl3dSectionData) s).time()));
        return times;
    }

    /** The quantities of the PLOT3D files, each once: label, short label and unit. */
    public static List<String[]> getQuantities(Collection<ISmvSectionData> sections) {
        Map<String, String[]> byLabel = new LinkedHashMap<>();
        sections.stream().filter(Pl3dSectionData.class::isInstance)
            .forEach(s -> ((Pl3dSectionData) s).quantities().forEach(q -> byLabel.putIfAbsent(q[0], q)));
        return new ArrayList<>(byLabel.values());
    }
}
