// Stand-in for the maker's shared library (not available): reads the results file of a simulation run.
package common.io.pfr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import thunderheadeng.util.TeciProps;

public class PFRReader {
    /** The file's key=value lines. */
    public static TeciProps read(File file) throws IOException {
        TeciProps props = new TeciProps();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            props.load(in);
        }
        return props;
    }

    /**
     * The format of the file the properties were read from: V00 when it names none.
     *
     * @throws IllegalArgumentException for a version this reader does not know
     */
    public static PFRFile.Version getVersion(TeciProps props) {
        String version = props.getProperty(PFRFile.KEY_VERSION);
        return version == null ? PFRFile.Version.V00 : PFRFile.Version.valueOf(version.trim());
    }
}
