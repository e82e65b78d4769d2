// Stand-in for the maker's shared library (not available): thrown when the user cancels an operation.
package thunderheadeng.util;

public class CancelledException extends Exception {
    private static final long serialVersionUID = 1L;

    public CancelledException() {
    }

    public CancelledException(Throwable cause) {
        super(cause);
    }
}
