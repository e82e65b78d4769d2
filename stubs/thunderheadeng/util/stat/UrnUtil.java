// Stand-in for the maker's shared library (not available): building urns.
package thunderheadeng.util.stat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UrnUtil {
    public static <T> IUrn<T> newUrn(Map<T, Double> weights) {
        return new Urn<>(weights);
    }

    /** The most likely value of the urn, the first of them when several are. */
    public static <T> T getDominant(IUrn<T> urn) {
        if (urn instanceof InfiniteUrn<T> u) {
            return u.value;
        }
        return Collections.max(((Urn<T>) urn).weights.entrySet(), Map.Entry.comparingByValue()).getKey();
    }

    /**
     * An urn of exactly n balls shared out in proportion to the weights: each value gets the
     * whole part of its share, and the balls left over go to the largest remainders.
     */
    public static <T> Urn<T> makeFinite(IUrn<T> urn, int n) {
        Map<T, Double> weights = urn instanceof Urn<T> u ? u.weights : Map.of(((InfiniteUrn<T>) urn).value, 1.0);
        double total = weights.values().stream().mapToDouble(Double::doubleValue).sum();
        LinkedHashMap<T, Double> counts = new LinkedHashMap<>();
        List<Map.Entry<T, Double>> remainders = new ArrayList<>();
        int left = n;
        for (Map.Entry<T, Double> e : weights.entrySet()) {
            double share = n * e.getValue() / total;
            counts.put(e.getKey(), Math.floor(share));
            left -= (int) Math.floor(share);
            remainders.add(Map.entry(e.getKey(), share - Math.floor(share)));
        }
        remainders.sort(Map.Entry.<T, Double>comparingByValue(Comparator.reverseOrder()));
        for (int i = 0; i < left; i++) {
            counts.merge(remainders.get(i % remainders.size()).getKey(), 1.0, Double::sum);
        }
        return new Urn<>(counts);
    }
}
