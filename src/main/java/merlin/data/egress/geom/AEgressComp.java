/*
 * Gives rooms and doors a name and an enabled flag, kept as a display property that defaults to
 * true.
 */
package merlin.data.egress.geom;

import merlin.Intl;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;

/** A part of the building: a room or a door. */
public abstract class AEgressComp extends NamedMerlinObj implements IEgressComp {
  private static final long serialVersionUID = 1L;

  public static final DisplayProp<Boolean> PROP_ENABLED = new DisplayProp<>("enabled", true, Intl.intl("Enabled"));

  protected AEgressComp(String name) {
    super(name);
  }

  /**
   * The exit search and the queue checks read this to skip disabled parts.
   */
  public boolean isEnabled() {
    return get(PROP_ENABLED);
  }
}
