package merlin.data.egress.agents;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;
import merlin.data.egress.geom.IEgressOccupiable;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/** An occupant. */
public class EgressAgent extends NamedMerlinObj {
  private static final long serialVersionUID = 1L;

  public static final DisplayProp<OccProfile> PARENT_PROFILE = new DisplayProp<>("parentProfile", null, Intl.intl("Profile"));

  private OccLocation d_location;
  private long d_profileSeed;
  private Long d_orientSeed;

  public EgressAgent(String name, OccProfile profile, OccLocation location) {
    super(name);
    set(PARENT_PROFILE, profile);
    d_location = location;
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

  /** The occupant's value of a property of its profile, drawn with its seed where the profile gives a distribution. */
  public <T> T getProfileValue(IProfileProp<T, ?> prop) {
    return prop.toOccValue(getProfile(), d_profileSeed);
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
