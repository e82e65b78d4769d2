package merlin.data.egress.agents;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.units.UnitDouble;

/** An occupant. */
public class EgressAgent extends NamedMerlinObj implements IMerlinGeomSrc {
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

  /** Moves the occupant; its room stays the same. */
  @Override
  public void transform(TransformInfo xform) {
    Point3d p = new Point3d(d_location.point());
    xform.transform(p);
    d_location = new OccLocation(d_location.room(), p);
  }

  /**
   * Unless rooms hold the occupant's room and it holds where the occupant stands, puts the
   * occupant in the one of rooms that holds that point, the nearest in height; false when none does.
   */
  public boolean findRoom(Collection<EgressRoom> rooms) {
    Point3d p = d_location.point();
    if (rooms.contains(getRoom()) && getRoom().holds(p.x, p.y, 0)) {
      return true;
    }
    Optional<EgressRoom> room = rooms.stream().filter(r -> r.holds(p.x, p.y, 0))
        .min(Comparator.comparingDouble(r -> Math.abs(r.getOutline()[0].z - p.z)));
    room.ifPresent(r -> d_location = new OccLocation(r, p));
    return room.isPresent();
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
