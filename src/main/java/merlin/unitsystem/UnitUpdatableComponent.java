package merlin.unitsystem;

import org.jscience.physics.units.Unit;

/** A component that shows a quantity, in a unit that the unit system decides. */
public interface UnitUpdatableComponent {
  /** Shows the quantity in newUnit. */
  void update(Unit<?> newUnit);

  /** The unit that the component shows its quantity in. */
  Unit<?> getDisplayUnit();
}
