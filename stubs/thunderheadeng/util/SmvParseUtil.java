// Stand-in for the maker's shared library (not available): checks of the index file of a fire simulation's results.
package thunderheadeng.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SmvParseUtil {
    /**
     * Whether the file can be read as such an index: a text of keyword blocks, each keyword a line
     * of capitals (as GRID or OFFSET) followed by its values, with a GRID block among them.
     */
    public static boolean isSmvValid(File f) {
        if (!f.isFile() || !f.canRead()) {
            return false;
        }
        try (BufferedReader r = Files.newBufferedReader(f.toPath(), StandardCharsets.ISO_8859_1)) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                if (line.trim().equals("GRID") || line.trim().startsWith("GRID ")) {
                    return true;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }
}
