// Stand-in for the maker's shared library (not available): a range of valid quantities.
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.DoubleVR;

public class UnitDoubleVR {
    private final UnitDouble d_min;
    private final boolean d_included;

    private UnitDoubleVR(UnitDouble min, boolean included) {
        d_min = min;
        d_included = included;
    }

    /** The quantities above min in unit, and min itself when included. */
    public static UnitDoubleVR above(double min, Unit<?> unit, boolean included) {
        return above(new UnitDouble(min, unit), included);
    }

    public static UnitDoubleVR above(UnitDouble min, boolean included) {
        return new UnitDoubleVR(min, included);
    }

    /** The range for values expressed in unit. */
    public DoubleVR in(Unit<?> unit) {
        return DoubleVR.above(d_min.getValue(unit), d_included);
    }
}
