// Stand-in for the maker's shared library (not available): a range of valid whole numbers.
package thunderheadeng.util;

public class IntVR {
    private final int d_min;

    private IntVR(int min) {
        d_min = min;
    }

    /** The numbers above min, and min itself when included. */
    public static IntVR above(int min, boolean included) {
        return new IntVR(included ? min : min + 1);
    }

    public boolean contains(int v) {
        return v >= d_min;
    }

    public String describe() {
        return "at least " + d_min;
    }
}
