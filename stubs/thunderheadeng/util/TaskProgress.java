// Stand-in for the maker's shared library (not available): the progress of a long task, shown by a progress dialog.
package thunderheadeng.util;

import java.util.concurrent.CancellationException;

/** The task's message and done fraction, and the cancel request that check reports. */
public class TaskProgress implements ITaskProgress {
    private volatile String d_message = "";
    private volatile double d_fraction;
    private volatile boolean d_cancelled;

    @Override
    public void setMessage(String message) {
        d_message = message;
    }

    public String getMessage() {
        return d_message;
    }

    public double getFraction() {
        return d_fraction;
    }

    void setFraction(double fraction) {
        d_fraction = fraction;
    }

    public void cancel() {
        d_cancelled = true;
    }

    @Override
    public void check() throws CancellationException {
        if (d_cancelled) {
            throw new CancellationException();
        }
    }

    /** The whole task as n equal steps. */
    public SplitProgress split(int n) {
        return new SplitProgress(this, null, 0, 1, n);
    }
}
