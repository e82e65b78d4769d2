package merlin.unitsystem;

import java.util.Arrays;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/**
 * The units that values are shown in, one for each type of value. Types: 0 length, 1 time, 3
 * occupant density, 4 area, 5 speed, 6 short length, 7 angle, 10 percent, 11 number, 12 specific
 * flow.
 */
public class UnitSystem {
  /** The SI unit of each type; null for a number not used as a type. */
  private static final Unit<?>[] SI_UNITS = { SI.METER, SI.SECOND, null, SI.METER.pow(-2), SI.METER.pow(2), SI.METERS_PER_SECOND,
      SI.METER, NonSI.DEGREE_ANGLE, null, null, NonSI.PERCENT, Unit.ONE, SI.METER.times(SI.SECOND).pow(-1) };

  public static final UnitSystem SI_SYSTEM = new UnitSystem(SI_UNITS);

  private final Unit<?>[] d_units;

  private UnitSystem(Unit<?>[] units) {
    d_units = units;
  }

  /** The type of values held in unit: the first type whose SI unit it is; -1 for none. */
  public static int getType(Unit<?> unit) {
    return Arrays.asList(SI_UNITS).indexOf(unit);
  }

  public Unit<?> getUnit(int type) {
    return d_units[type];
  }
}
