// Stand-in for the maker's shared library (not available): values spread evenly between two bounds.
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

public class UniformCurve implements ICurve {
    private static final long serialVersionUID = 1L;
    private final double d_min;
    private final double d_max;
    private final Unit<?> d_unit;

    public UniformCurve(double min, double max, Unit<?> unit) {
        d_min = min;
        d_max = max;
        d_unit = unit;
    }

    @Override
    public UnitDouble sample(Random rng) {
        return new UnitDouble(d_min + rng.nextDouble() * (d_max - d_min), d_unit);
    }

    @Override
    public UnitDouble getMin() {
        return new UnitDouble(d_min, d_unit);
    }

    @Override
    public UnitDouble getMax() {
        return new UnitDouble(d_max, d_unit);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UniformCurve c && d_min == c.d_min && d_max == c.d_max && d_unit.equals(c.d_unit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(d_min, d_max, d_unit);
    }
}
