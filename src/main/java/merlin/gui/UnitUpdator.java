package merlin.gui;

import merlin.unitsystem.UnitUpdatableComponent;

/** Brings components that show quantities to the program's units. */
public class UnitUpdator {
  /** Shows comp's quantity in its unit. The program's unit system is fixed, so comp needs no later update. */
  public static void addComp(UnitUpdatableComponent comp) {
    comp.update(comp.getDisplayUnit());
  }
}
