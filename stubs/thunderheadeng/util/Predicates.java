// Stand-in for the maker's shared library (not available): common predicates.
package thunderheadeng.util;

import java.util.function.Predicate;

public class Predicates {
    public static <T> Predicate<T> alwaysTrue() {
        return obj -> true;
    }
}
