// Stand-in for the maker's shared library (not available): a field for a quantity with its unit, within a range.
package thunderheadeng.gui;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;

/** The range is in the field's unit; the text shows and reads the value in the display unit. */
public class guiUnitDoubleField extends guiValueField<UnitDouble> {
    private static final long serialVersionUID = 1L;
    private final Unit<?> d_unit;
    private final DoubleVR d_range;
    private Unit<?> d_displayUnit;

    public guiUnitDoubleField(Unit<?> unit, DoubleVR range) {
        d_unit = unit;
        d_range = range;
        d_displayUnit = unit;
    }

    public guiUnitDoubleField(Unit<?> unit, UnitDoubleVR range) {
        this(unit, range.in(unit));
    }

    public void setDisplayUnit(Unit<?> unit) {
        UnitDouble value = getValue();
        d_displayUnit = unit;
        setValue(value);
    }

    @Override
    protected UnitDouble parse(String text) {
        UnitDouble ud = new UnitDouble(parseNumber(text, d_displayUnit.toString()), d_displayUnit);
        if (!d_range.contains(ud.getValue(d_unit))) {
            throw new IllegalArgumentException("it must be " + d_range.describe(" " + d_unit));
        }
        return ud;
    }

    @Override
    protected String format(UnitDouble value) {
        return formatNumber(value.getValue(d_displayUnit)) + " " + d_displayUnit;
    }
}
