// Stand-in for the maker's shared library (not available): makes value fields.
package thunderheadeng.gui;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

public class ValueFields {
    /** A field for a quantity in unit, within range, empty until given a value. */
    public static ValueField<UnitDouble> udFld(DoubleVR range, Unit<?> unit) {
        return new guiUnitDoubleField(unit, range);
    }

    /** A field for a quantity in unit, within range, showing value at first. */
    public static ValueField<UnitDouble> udFld(double value, DoubleVR range, Unit<?> unit) {
        ValueField<UnitDouble> f = udFld(range, unit);
        f.setValue(new UnitDouble(value, unit));
        return f;
    }

    public static ValueField<Double> doubleFld(DoubleVR range) {
        return new guiDoubleField(range);
    }

    public static ValueField<Double> doubleFld(double value, DoubleVR range) {
        ValueField<Double> f = doubleFld(range);
        f.setValue(value);
        return f;
    }
}
