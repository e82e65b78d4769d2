// Stand-in for the maker's shared library (not available): an urn of weighted values.
package thunderheadeng.util.stat;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Values with weights; a sampler draws balls without replacement and refills when empty. */
public class Urn<T> implements IUrn<T> {
    private static final long serialVersionUID = 1L;
    final LinkedHashMap<T, Double> weights;

    public Urn(Map<T, Double> weights) {
        this.weights = new LinkedHashMap<>(weights);
    }

    /** The values, each as likely as the others. */
    @SafeVarargs
    public Urn(T... values) {
        this.weights = new LinkedHashMap<>();
        for (T v : values) {
            weights.merge(v, 1.0, Double::sum);
        }
    }

    @Override
    public T sample(Random rng) {
        double total = weights.values().stream().mapToDouble(Double::doubleValue).sum();
        double r = rng.nextDouble() * total;
        T last = null;
        for (Map.Entry<T, Double> e : weights.entrySet()) {
            last = e.getKey();
            r -= e.getValue();
            if (r < 0) break;
        }
        return last;
    }

    /** The values that can be drawn, each once, in a new collection of the given kind. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <C extends Collection> C getUnique(Class<C> type) {
        try {
            C result = type.getDeclaredConstructor().newInstance();
            result.addAll(weights.keySet());
            return result;
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
    }

    public IUrnSampler<T> getSampler(Random rng) {
        List<T> balls = new ArrayList<>();
        return () -> {
            if (balls.isEmpty()) {
                weights.forEach((v, n) -> { for (int i = 0; i < Math.round(n); i++) balls.add(v); });
                if (balls.isEmpty()) return sample(rng);
            }
            return balls.remove(rng.nextInt(balls.size()));
        };
    }

    @Override
    public void getUnique(List<T> values) {
        values.addAll(weights.keySet());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Urn<?> u && weights.equals(u.weights);
    }

    @Override
    public int hashCode() {
        return weights.hashCode();
    }

    @Override
    public String toString() {
        return "Urn" + weights;
    }
}
