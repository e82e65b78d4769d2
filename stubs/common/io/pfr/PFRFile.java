// Stand-in for the maker's shared library (not available): the results file of a simulation run.
package common.io.pfr;

public class PFRFile {
    /** The formats of the results file, oldest first. */
    public enum Version {
        /** Files that name no version; their CSV files are in the platform's encoding. */
        V00,
        /** The CSV files are in UTF-8. */
        V01
    }

    /** The key of the version in the file. */
    static final String KEY_VERSION = "version";
}
