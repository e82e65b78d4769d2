// Stand-in for the maker's shared library (not available): the general helpers the program calls.
package thunderheadeng.util;

import java.util.Random;

public class theUtil {
    public static long randomSeed(Random rng) {
        return rng.nextLong();
    }

    /** Parses a number written with a decimal point or a decimal comma. */
    public static double parseDoubleRobust(String s) {
        s = s.trim();
        if (s.indexOf('.') < 0) s = s.replace(',', '.');
        return Double.parseDouble(s);
    }
}
