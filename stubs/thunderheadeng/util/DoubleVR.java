// Stand-in for the maker's shared library (not available): a range of valid numbers.
package thunderheadeng.util;

import java.text.DecimalFormat;

public class DoubleVR {
    private final double d_min;
    private final double d_max;
    private final boolean d_minIncluded;
    private final boolean d_maxIncluded;

    private DoubleVR(double min, double max, boolean minIncluded, boolean maxIncluded) {
        d_min = min;
        d_max = max;
        d_minIncluded = minIncluded;
        d_maxIncluded = maxIncluded;
    }

    /** The numbers above min, and min itself when included. */
    public static DoubleVR above(double min, boolean included) {
        return new DoubleVR(min, Double.POSITIVE_INFINITY, included, false);
    }

    public static DoubleVR between(double min, double max, boolean minIncluded, boolean maxIncluded) {
        return new DoubleVR(min, max, minIncluded, maxIncluded);
    }

    public boolean contains(double v) {
        return (d_minIncluded ? v >= d_min : v > d_min) && (d_max == Double.POSITIVE_INFINITY || (d_maxIncluded ? v <= d_max : v < d_max));
    }

    /** The range in words, each bound followed by unit: e.g. "greater than 0 s" or "at least 0 and at most 1". */
    public String describe(String unit) {
        DecimalFormat f = new DecimalFormat("0.####");
        String low = (d_minIncluded ? "at least " : "greater than ") + f.format(d_min) + unit;
        if (d_max == Double.POSITIVE_INFINITY) {
            return low;
        }
        return low + " and " + (d_maxIncluded ? "at most " : "less than ") + f.format(d_max) + unit;
    }
}
