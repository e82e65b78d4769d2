/*
 * Turns distributions into short text. A curve whose minimum equals its maximum prints as one
 * value; any other curve prints as a range, with the unit given only after the maximum.
 */
package merlin.gui.stat;

import java.text.DecimalFormat;

import merlin.Intl;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;

/** Distributions as text. */
public class guiCurveUtil {
  /** "1.2 m/s" for one value, "0.8 to 1.2 m/s" for a range. */
  public static String format(ICurve curve) {
    if (curve.getMin().equals(curve.getMax())) {
      return format(curve.getMin());
    }
    // The minimum is printed bare, with at most four decimals, so 0.123456 shows as "0.1235".
    return String.format(Intl.intl("%s to %s"), new DecimalFormat("0.####").format(curve.getMin().getValueNoUnit()), format(curve.getMax()));
  }

  public static String format(IDistributedVal<?> val) {
    // Anything other than a curve goes through String.valueOf, so null gives "null".
    return val instanceof ICurve curve ? format(curve) : String.valueOf(val);
  }

  private static String format(UnitDouble ud) {
    return Global.format(ud).trim();
  }
}
