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
    public UnitDouble getMax() {
        return d_value;
    }
}
