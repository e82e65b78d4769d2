package merlin.unitsystem;

import org.jscience.physics.units.Unit;

/** The SI unit system: the SI unit of each type of value (see UnitSystem). */
public class SIUS {
  public static Unit<?> unit(int type) {
    return UnitSystem.SI_SYSTEM.getUnit(type);
  }
}
