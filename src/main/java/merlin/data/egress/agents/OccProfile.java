package merlin.data.egress.agents;

import java.util.Random;

import merlin.Intl;
import merlin.data.NamedMerlinObj;
import merlin.data.ObjsFilter;
import merlin.data.property.DisplayProp;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * The characteristics shared by a kind of occupant. Each property is a distribution, and each
 * occupant draws its own value from it with its seeds.
 */
public class OccProfile extends NamedMerlinObj {
  private static final long serialVersionUID = 1L;

  public static final DisplayProp<ICurve> PROP_MAXVEL = new DisplayProp<>("maxVel", new ConstantCurve(new UnitDouble(1.19, SI.METERS_PER_SECOND)), Intl.intl("Speed"));
  public static final DisplayProp<ICurve> PROP_DIAMETER = new DisplayProp<>("diameter", new ConstantCurve(new UnitDouble(0.4558, SI.METER)), Intl.intl("Shoulder Width"));
  public static final DisplayProp<ICurve> PROP_INIT_ORIENT = new DisplayProp<>("initOrient", new ConstantCurve(new UnitDouble(0, NonSI.DEGREE_ANGLE)), Intl.intl("Initial Orientation"));

  /** The occupants that occupants of the profile keep their distance from. */
  public static final DisplayProp<ObjsFilter> PROP_SOCIAL_DIST_FILTER = new DisplayProp<>("socialDistFilter", new ObjsFilter(ObjsFilter.Mode.NONE), Intl.intl("Social Distancing"));

  public OccProfile(String name) {
    super(name);
  }

  /** The named profile that this one stands for: a named profile stands for itself. */
  public OccProfile getProfParent() {
    return this;
  }

  /** Whether the profile holds its own value of prop. */
  public boolean isDefinedLocally(IPropertySet.Prop<?> prop) {
    return getLocalValues().containsKey(prop);
  }

  /** An occupant's value of prop, drawn the same way each time for the same seeds. */
  public <T> T toOccValue(IPropertySet.Prop<? extends IDistributedVal<T>> prop, long seed1, long seed2) {
    long seed = (seed1 * 31 + seed2) * 31 + prop.key.hashCode();
    return get(prop).sample(new Random(seed));
  }
}
