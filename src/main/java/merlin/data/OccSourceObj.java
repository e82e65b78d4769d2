package merlin.data;

import merlin.Intl;
import merlin.data.property.DisplayProp;

/** A source that generates occupants during the simulation. */
public class OccSourceObj extends NamedMerlinObj {
  private static final long serialVersionUID = 1L;

  public static final DisplayProp<Long> PROP_SEED = new DisplayProp<>("seed", 0L, Intl.intl("Random seed"));

  public OccSourceObj(String name) {
    super(name);
  }
}
