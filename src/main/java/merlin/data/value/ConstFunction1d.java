/*
 * A one-variable function that holds only its value y.
 */
package merlin.data.value;

import thunderheadeng.units.UnitDouble;

/** The same value whatever the variable. */
public class ConstFunction1d implements IFunction1d {
  private static final long serialVersionUID = 1L;
  public final UnitDouble y;

  public ConstFunction1d(UnitDouble y) {
    this.y = y;
  }

  /**
   * Two such functions are equal when their values are, so hashCode uses y's hash alone to stay in
   * step with equals.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof ConstFunction1d f && y.equals(f.y);
  }

  @Override
  public int hashCode() {
    return y.hashCode();
  }
}
