// Stand-in for the maker's shared library (not available): a set of named settings, such as the program's preferences.
package thunderheadeng.util;

import java.util.Properties;

public class TeciProps extends Properties {
    private static final long serialVersionUID = 1L;
}
