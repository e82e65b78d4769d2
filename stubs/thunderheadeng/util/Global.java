// Stand-in for the maker's shared library (not available): formatting of values for display.
package thunderheadeng.util;

import java.text.DecimalFormat;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

public class Global {
    /** The value with up to four decimals, then its unit, e.g. "1.25 m". */
    public static String format(UnitDouble ud) {
        return new DecimalFormat("0.####").format(ud.getValueNoUnit()) + " " + ud.getUnit();
    }

    /** The value in the unit, as format(UnitDouble) gives it. */
    public static String format(double value, Unit<?> unit) {
        return format(new UnitDouble(value, unit));
    }
}
