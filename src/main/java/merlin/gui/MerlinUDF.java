package merlin.gui;

import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/** A field for a positive quantity, shown in unit. */
public class MerlinUDF extends guiUnitDoubleField {
  private static final long serialVersionUID = 1L;
  private boolean d_emptyAllowed;

  public MerlinUDF(Unit<?> unit) {
    super(unit, DoubleVR.above(0, false));
  }

  /** A field for a quantity of the type (see UnitSystem) in its SI unit: an angle of any size, any other at least 0. */
  public MerlinUDF(int unitType) {
    super(SIUS.unit(unitType), DoubleVR.above(unitType == 7 ? Double.NEGATIVE_INFINITY : 0, true));
  }

  /** Whether an empty field is valid, and gives no value (null). */
  public void setEmptyAllowed(boolean allowed) {
    d_emptyAllowed = allowed;
  }

  @Override
  protected UnitDouble parse(String text) {
    return d_emptyAllowed && text.isBlank() ? null : super.parse(text);
  }
}
