package merlin.gui;

import merlin.MerlinApp;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/** Value fields that show their quantity in the program's unit system. */
public class MerlinValueFields {
  /**
   * A field for a quantity whose range is in unit, shown in the program's unit of unitType (see
   * UnitSystem); empty until given a value.
   */
  public static ValueField<UnitDouble> udFld(DoubleVR range, Unit<?> unit, int unitType) {
    guiUnitDoubleField f = new guiUnitDoubleField(unit, range);
    f.setDisplayUnit(MerlinApp.getApp().getUnitSystem().getUnit(unitType));
    return f;
  }

  /** A field for a quantity of unitType, no less than 0, held in its SI unit; empty until given a value. */
  public static ValueField<UnitDouble> udFld(int unitType) {
    return udFld(DoubleVR.above(0, true), SIUS.unit(unitType), unitType);
  }

  public static ValueField<UnitDouble> udFld(double value, DoubleVR range, Unit<?> unit, int unitType) {
    ValueField<UnitDouble> f = udFld(range, unit, unitType);
    f.setValue(new UnitDouble(value, unit));
    return f;
  }
}
