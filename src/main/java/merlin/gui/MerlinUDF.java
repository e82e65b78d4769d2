package merlin.gui;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.util.DoubleVR;

/** A field for a positive quantity, shown in unit. */
public class MerlinUDF extends guiUnitDoubleField {
  private static final long serialVersionUID = 1L;

  public MerlinUDF(Unit<?> unit) {
    super(unit, DoubleVR.above(0, false));
  }
}
