// Stand-in for the maker's shared library (not available): helpers over Model parts.
package thunderheadeng.geometry.nmt;

import java.util.Arrays;
import java.util.function.IntPredicate;

public class NmtUtil {
    /** Whether any of the groups passes the test. */
    public static boolean testGroups(int[] groups, IntPredicate test) {
        return Arrays.stream(groups).anyMatch(test);
    }
}
