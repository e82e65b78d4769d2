// Stand-in for the maker's shared library (not available): the dependencies gathered from some objects.
package thunderheadeng.dependencies;

import java.util.ArrayList;

public class DepList<D> extends ArrayList<Dependency<D, ?, ?, ?>> {
    private static final long serialVersionUID = 1L;
}
