package merlin.data.egress.agents;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet.Prop;

/** An occupant. */
public class EgressAgent extends NamedMerlinObj {
  private static final long serialVersionUID = 1L;

  public static final DisplayProp<OccProfile> PARENT_PROFILE = new DisplayProp<>("parentProfile", null, Intl.intl("Profile"));
  /** What the occupant does; until it is given one of its model's, one that is in no model. */
  public static final DisplayProp<Behavior> PROP_BEHAVIOR = new DisplayProp<>("behavior", Behavior.GOTO_ANY_EXIT, Intl.intl("Behavior"));
  public static final DisplayProp<Boolean> PROP_ENABLED = new DisplayProp<>("enabled", true, Intl.intl("Enabled"));

  private OccLocation d_location;
  private long d_profileSeed;
  private Long d_orientSeed;

  public EgressAgent(String name, OccProfile profile, OccLocation location) {
    super(name);
    set(PARENT_PROFILE, profile);
    set(PROP_BEHAVIOR, Behavior.GOTO_ANY_EXIT);
    d_location = location;
  }

  /** An occupant always has a behavior: taking its behavior away gives it the one in no model. */
  @Override
  @SuppressWarnings("unchecked")
  public <T> void set(Prop<T> prop, T value) {
    super.set(prop, PROP_BEHAVIOR.equals(prop) && value == null ? (T) Behavior.GOTO_ANY_EXIT : value);
  }

  public IEgressOccupiable getRoom() {
    return d_location.room();
  }

  public OccLocation getLocation() {
    return d_location;
  }

  public void setLocation(OccLocation location) {
    d_location = location;
  }

  public Behavior getBehavior() {
    return get(PROP_BEHAVIOR);
  }

  public boolean isEnabled() {
    return get(PROP_ENABLED);
  }

  public OccProfile getProfile() {
    return get(PARENT_PROFILE);
  }

  public void setProfileParent(OccProfile profile) {
    set(PARENT_PROFILE, profile);
  }

  /** A new seed makes the occupant draw new values from its profile. */
  public void setProfileSeed(long seed) {
    d_profileSeed = seed;
  }

  /** The occupant's shoulder width, drawn from its profile. */
  public double getDiameter() {
    return getProfile().<UnitDouble>toOccValue(OccProfile.PROP_DIAMETER, d_profileSeed, 0L).getValue(SI.METER);
  }

  /** The occupant's walking speed, drawn from its profile, in m/s. */
  public double getSpeed() {
    return getProfile().<UnitDouble>toOccValue(OccProfile.PROP_MAXVEL, d_profileSeed, 0L).getValue(SI.METERS_PER_SECOND);
  }

  public Long getOrientSeed() {
    return d_orientSeed;
  }

  public void setOrientSeed(Long seed) {
    d_orientSeed = seed;
  }

  /**
   * Whether the occupant fits where it stands when facing angle. Its outline is a circle, which
   * turns into itself, so only its room's walls decide.
   */
  public boolean isValidOrient(UnitDouble angle) {
    Point3d p = d_location.point();
    return getRoom().holds(p.x, p.y, getDiameter() / 2);
  }

}
