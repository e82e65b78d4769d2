// Stand-in for the maker's shared library (not available): a warning to show the user after a command.
package thunderheadeng.util;

public class Warning {
    private final String d_message;

    public Warning(String message) {
        d_message = message;
    }

    public String getMessage() {
        return d_message;
    }
}
