package merlin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import merlin.Intl;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.property.DisplayProp;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.stat.Urn;

/** A source that generates occupants during the simulation. */
public class OccSourceObj extends NamedMerlinObj {
  private static final long serialVersionUID = 1L;

  public static final DisplayProp<Long> PROP_SEED = new DisplayProp<>("seed", 0L, Intl.intl("Random seed"));
  public static final DisplayProp<Boolean> PROP_ENABLED = new DisplayProp<>("enabled", true, Intl.intl("Enabled"));
  /** The behaviors of the occupants generated, with their weights. */
  public static final DisplayProp<Urn<Behavior>> PROP_BEHAVIOR_DIST = new DisplayProp<>("behaviorDist", new Urn<>(Map.of()), Intl.intl("Behaviors"));
  /** The room or door that the occupants come from; null for where the source's box is. */
  public static final DisplayProp<IEgressComp> PROP_COMPONENT = new DisplayProp<>("component", null, Intl.intl("Component"));
  /** Where the occupants appear when there is no component. */
  public static final DisplayProp<AABox> PROP_BOX = new DisplayProp<>("box", new AABox(), Intl.intl("Bounds"));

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

  public boolean isEnabled() {
    return get(PROP_ENABLED);
  }

  @SuppressWarnings("unchecked")
  public Collection<Behavior> getAllBehaviors() {
    return get(PROP_BEHAVIOR_DIST).getUnique(ArrayList.class);
  }

  public IEgressComp getComponent() {
    return get(PROP_COMPONENT);
  }

  public IDisplayableGeomSrc getGeom() {
    return out -> out.set(get(PROP_BOX));
  }
}
