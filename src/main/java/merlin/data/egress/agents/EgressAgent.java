package merlin.data.egress.agents;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet.Prop;

/** An occupant. */
public class EgressAgent extends NamedMerlinObj implements IMerlinGeomSrc {
  private static final long serialVersionUID = 1L;

  public static final DisplayProp<OccProfile> PARENT_PROFILE = new DisplayProp<>("parentProfile", null, Intl.intl("Profile"));
  /** What the occupant does; until it is given one of its model's, one that is in no model. */
  public static final DisplayProp<Behavior> PROP_BEHAVIOR = new DisplayProp<>("behavior", Behavior.GOTO_ANY_EXIT, Intl.intl("Behavior"));
  public static final DisplayProp<Behavior> BEHAVIOR = PROP_BEHAVIOR;
  public static final DisplayProp<Boolean> PROP_ENABLED = new DisplayProp<>("enabled", true, Intl.intl("Enabled"));
  /** The occupant holds its own values of profile properties under their keys with this prefix. */
  private static final String LOCAL = "local.";

  private OccLocation d_location;
  private long d_profileSeed;
  private Long d_orientSeed;
  private transient OccProfile d_profile;

  public EgressAgent(String name, OccProfile profile, OccLocation location) {
    super(name);
    set(PARENT_PROFILE, profile);
    set(PROP_BEHAVIOR, Behavior.GOTO_ANY_EXIT);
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

  public Behavior getBehavior() {
    return get(PROP_BEHAVIOR);
  }

  public boolean isEnabled() {
    return get(PROP_ENABLED);
  }

  /** The occupant's profile: its own values over those of its base profile, PARENT_PROFILE (getProfParent). */
  public OccProfile getProfile() {
    if (d_profile == null) {
      d_profile = new OwnProfile(this);
    }
    return d_profile;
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

  /** The occupant's walking speed, drawn from its own profile values, in m/s. */
  public double getSpeed() {
    return getProfileValue(OccProfile.PROP_MAXVEL).getValue(SI.METERS_PER_SECOND);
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

  /** The occupant takes its base profile's value of prop again. */
  public void removeProfileValue(IProfileProp<?, ?> prop) {
    Map<Prop<?>,Object> values = new LinkedHashMap<>(getLocalValues());
    Prop<?> key = prop.asProp();
    List<Prop<?>> keys = key.equals(OccProfile.PROP_SHAPE) ? OccProfile.SHAPE_PARTS : List.of(key);
    keys.forEach(k -> values.remove(localKey(k)));
    setLocalValues(values);
  }

  /** The key of the occupant's value of prop, an AgentValue: writing one that is not local removes the occupant's own value. */
  public static <O, P> Prop<AgentValue<O>> asAgentOccProp(IProfileProp<O, P> prop) {
    return new AgentOccProp<>(prop);
  }

  /** The key under which the occupant holds its own value of prop, and scenarios customize it. */
  public static <O, P> AgentProfProp<?, ?, ?> asAgentProfProp(IProfileProp<O, P> prop) {
    return new AgentProfProp<>(prop);
  }

  private static Prop<Object> localKey(Prop<?> prop) {
    return new Prop<>(LOCAL + prop.key, null);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T get(Prop<T> prop) {
    return prop instanceof AgentOccProp<?> p ? (T) p.valueOf(this) : super.get(prop);
  }

  /** An occupant always has a behavior: taking its behavior away gives it the one in no model. */
  @Override
  @SuppressWarnings("unchecked")
  public <T> void set(Prop<T> prop, T value) {
    if (prop instanceof AgentOccProp<?> p) {
      p.setOn(this, (AgentValue<?>) value);
    } else {
      super.set(prop, PROP_BEHAVIOR.equals(prop) && value == null ? (T) Behavior.GOTO_ANY_EXIT : value);
    }
  }

  @Override
  protected boolean supports(Prop<?> prop) {
    return prop instanceof AgentOccProp || super.supports(prop);
  }

  /** An occupant's value of a profile property, and whether the occupant holds it itself rather than takes it from its base profile. */
  public record AgentValue<T>(boolean isLocal, T value) {
  }

  /** The key of an occupant's own value of a profile property of type ProfT. */
  public static class AgentProfProp<OccT, ProfT, P extends IProfileProp<OccT, ProfT>> extends Prop<ProfT> {
    private static final long serialVersionUID = 1L;

    AgentProfProp(P prop) {
      super(LOCAL + prop.asProp().key, null);
    }
  }

  private static class AgentOccProp<O> extends Prop<AgentValue<O>> {
    private static final long serialVersionUID = 1L;
    private final transient IProfileProp<O, ?> d_prop;

    AgentOccProp(IProfileProp<O, ?> prop) {
      super("occ." + prop.asProp().key, null);
      d_prop = prop;
    }

    AgentValue<O> valueOf(EgressAgent agent) {
      return new AgentValue<>(agent.getProfile().isDefinedLocally(d_prop.asProp()), agent.getProfileValue(d_prop));
    }

    @SuppressWarnings("unchecked")
    void setOn(EgressAgent agent, AgentValue<?> value) {
      if (value.isLocal()) {
        setLocal(agent, d_prop, (O) value.value());
      } else {
        agent.removeProfileValue(d_prop);
      }
    }

    private static <O, P> void setLocal(EgressAgent agent, IProfileProp<O, P> prop, O value) {
      agent.getProfile().set(prop.asProp(), prop.toProfValue(value));
    }
  }

  /** The profile of one occupant: the values it holds itself, over those of its base profile. */
  private static class OwnProfile extends OccProfile {
    private static final long serialVersionUID = 1L;
    private final EgressAgent d_agent;

    OwnProfile(EgressAgent agent) {
      d_agent = agent;
    }

    @Override
    public OccProfile getProfParent() {
      return d_agent.get(PARENT_PROFILE);
    }

    @Override
    public String getName() {
      return getProfParent() == null ? "" : getProfParent().getName();
    }

    @Override
    public String toString() {
      return getName();
    }

    @Override
    public boolean holds(Prop<?> prop) {
      return d_agent.holds(localKey(prop));
    }

    /** The shape is made of its parts, each of which the occupant may hold. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Prop<T> prop) {
      if (holds(prop)) {
        return (T) d_agent.get(localKey(prop));
      }
      return getProfParent() == null || prop.equals(PROP_SHAPE) || prop.equals(PROP_NAME) ? super.get(prop) : getProfParent().get(prop);
    }

    @Override
    public <T> void set(Prop<T> prop, T value) {
      if (prop.equals(PROP_SHAPE)) {
        super.set(prop, value);
      } else {
        d_agent.set(localKey(prop), value);
      }
    }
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
