// Stand-in for the maker's shared library (not available): the general helpers the program calls.
package thunderheadeng.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

public class theUtil {
    public static long randomSeed(Random rng) {
        return rng.nextLong();
    }

    /** Whether a is at least b, or below it by no more than tolerance. */
    public static boolean ge(double a, double b, double tolerance) {
        return a >= b - tolerance;
    }

    /** Parses a number written with a decimal point or a decimal comma. */
    public static double parseDoubleRobust(String s) {
        s = s.trim();
        if (s.indexOf('.') < 0) s = s.replace(',', '.');
        return Double.parseDouble(s);
    }

    /** The elements of objs that are of the given type, in order. */
    public static <T> IFilteredCollection<T> filter(Collection<?> objs, Class<T> type) {
        class Filtered extends ArrayList<T> implements IFilteredCollection<T> {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isExclusive() {
                return size() == objs.size();
            }
        }
        Filtered result = new Filtered();
        for (Object o : objs) {
            if (type.isInstance(o)) result.add(type.cast(o));
        }
        return result;
    }

    /** The elements of objs that pass filter, in order. */
    public static <T> List<T> filter(Collection<T> objs, Predicate<? super T> filter) {
        return new ArrayList<>(objs.stream().filter(filter).toList());
    }

    /** The elements of objs that pass filter, in order. */
    public static <T> Set<T> filter(Set<T> objs, Predicate<? super T> filter) {
        return new LinkedHashSet<>(objs.stream().filter(filter).toList());
    }

    /** Whether v is zero within tol. */
    public static boolean eq0(double v, double tol) {
        return Math.abs(v) <= tol;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(List<T> objs, Class<T> type) {
        return objs.toArray((T[]) Array.newInstance(type, objs.size()));
    }
}
