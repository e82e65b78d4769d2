// Stand-in for the maker's shared library (not available): how a long task reports what it does and learns that it was cancelled.
package thunderheadeng.util;

import java.util.concurrent.CancellationException;

public interface ITaskProgress {
    void setMessage(String message);

    /** @throws CancellationException when the task was cancelled */
    void check() throws CancellationException;
}
