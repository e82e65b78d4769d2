// Stand-in for the maker's shared library (not available): a distribution of numbers with a unit.
package thunderheadeng.util.stat;

import thunderheadeng.units.UnitDouble;

public interface ICurve extends IDistributedVal<UnitDouble> {
    UnitDouble getMin();

    UnitDouble getMax();
}
