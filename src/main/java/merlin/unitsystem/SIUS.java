package merlin.unitsystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** The SI unit system: the SI unit of each type of value (see UnitSystem). */
public class SIUS {
  public static Unit<?> unit(int type) {
    return UnitSystem.SI_SYSTEM.getUnit(type);
  }

  /** value in the SI unit of the type. */
  public static UnitDouble newud(double value, int type) {
    return new UnitDouble(value, unit(type));
  }
}
