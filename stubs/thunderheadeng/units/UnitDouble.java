// Stand-in for the maker's shared library (not available): a number with its unit.
package thunderheadeng.units;

import java.io.Serializable;
import java.util.Objects;

import org.jscience.physics.units.Unit;

public class UnitDouble implements Serializable {
    private static final long serialVersionUID = 1L;
    private final double d_value;
    private final Unit<?> d_unit;

    public UnitDouble(double value, Unit<?> unit) {
        d_value = value;
        d_unit = unit;
    }

    public double getValueNoUnit() {
        return d_value;
    }

    /** The number, in the value's own unit. */
    public double getRawValue() {
        return d_value;
    }

    public Unit<?> getUnit() {
        return d_unit;
    }

    /** The same quantity expressed in the given unit. */
    public UnitDouble convert(Unit<?> unit) {
        return new UnitDouble(getValue(unit), unit);
    }

    /** The value expressed in the given unit. */
    public double getValue(Unit<?> unit) {
        return d_unit.convert(d_value, unit);
    }

    /** The value expressed in the given unit. */
    public double get(Unit<?> unit) {
        return getValue(unit);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnitDouble u && Double.compare(d_value, u.d_value) == 0 && d_unit.equals(u.d_unit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(d_value, d_unit);
    }

    @Override
    public String toString() {
        return d_value + " " + d_unit;
    }
}
