// Stand-in for the maker's shared library (not available): a stopwatch.
package thunderheadeng.util;

public class theTimer {
    private long d_start = System.nanoTime();

    public void reset() {
        d_start = System.nanoTime();
    }

    /** Seconds since the start or the last reset. */
    public double curr() {
        return (System.nanoTime() - d_start) / 1e9;
    }
}
