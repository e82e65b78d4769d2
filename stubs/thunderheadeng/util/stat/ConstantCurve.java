// Stand-in for the maker's shared library (not available): a distribution of one value.
package thunderheadeng.util.stat;

import java.util.Random;

import thunderheadeng.units.UnitDouble;

public class ConstantCurve implements ICurve {
    private static final long serialVersionUID = 1L;
    private final UnitDouble d_value;

    public ConstantCurve(UnitDouble value) {
        d_value = value;
    }

    @Override
    public UnitDouble sample(Random rng) {
        return d_value;
    }

    @Override
    public UnitDouble getMin() {
        return d_value;
    }

    @Override
    public UnitDouble getMax() {
        return d_value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConstantCurve c && d_value.equals(c.d_value);
    }

    @Override
    public int hashCode() {
        return d_value.hashCode();
    }
}
