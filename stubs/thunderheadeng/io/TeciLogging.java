// Stand-in for the maker's shared library (not available): logging of errors.
package thunderheadeng.io;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TeciLogging {
    /** Logs t as an error, with its message and stack trace. */
    public static void log(Logger logger, Throwable t) {
        logger.log(Level.SEVERE, t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName(), t);
    }
}
