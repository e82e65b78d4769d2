package merlin.data;

import merlin.Intl;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.property.DisplayProp;

/** A source that generates occupants during the simulation. */
public class OccSourceObj extends NamedMerlinObj {
  private static final long serialVersionUID = 1L;

  public static final DisplayProp<Long> PROP_SEED = new DisplayProp<>("seed", 0L, Intl.intl("Random seed"));
  /** The room or door that the occupants come from; null for none. */
  public static final DisplayProp<IEgressComp> PROP_COMPONENT = new DisplayProp<>("component", null, Intl.intl("Component"));

  /** The model's group of occupant sources. */
  public static class OccSourceComp extends Composite<ICompElement> {
    private static final long serialVersionUID = 1L;

    public OccSourceComp(String name) {
      super(name);
    }
  }

  public OccSourceObj(String name) {
    super(name);
  }

  public IEgressComp getComponent() {
    return get(PROP_COMPONENT);
  }
}
