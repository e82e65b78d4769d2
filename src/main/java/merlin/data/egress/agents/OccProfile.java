/*
 * Describes a kind of occupant as a set of static property keys with defaults, each value kept in
 * the inherited property store. The get and set overrides treat the shape as a composite of five
 * part properties: reading builds an OccShape from the parts, and writing splits one back into
 * them. Calling toOccValue turns a distribution property into one occupant's value by seeding a
 * fresh Random from two seeds and the key. PROFILE_PROPS is built once from a default profile and
 * backs streamProfileProps and getNumLocal. Nested types model slope speed-density functions, the
 * shape value and the per-type component restrictions.
 */
package merlin.data.egress.agents;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.vecmath.Point2d;
import javax.vecmath.Point3f;

import common.data.EscalatorPreference;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.ObjsFilter;
import merlin.data.egress.agents.ProfileProps.CurveProp;
import merlin.data.egress.agents.ProfileProps.ProfileFunction1dProp;
import merlin.data.egress.agents.ProfileProps.ProfileFunctionProp;
import merlin.data.egress.agents.ProfileProps.UrnProp;
import merlin.data.egress.agents.ProfileProps.ValueProp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.property.DisplayProp;
import merlin.data.property.Function1dProp;
import merlin.data.property.Function1dProp.Axis;
import merlin.data.property.IDisplayProp;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.tag.Tag;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.data.value.TableFunction1d;
import merlin.gui.filter.ObjsFilterEditor;
import merlin.gui.stat.guiCurveUtil;
import merlin.gui.value.Function1dEditorFactory;
import merlin.gui.value.UrnChoiceEditor;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.Urn;

/**
 * The characteristics shared by a kind of occupant. Each property is a distribution, and each
 * occupant draws its own value from it with its seeds.
 */
public class OccProfile extends NamedMerlinObj {
  private static final long serialVersionUID = 1L;

  /**
   * Axes shared by the function properties below; SPEED_FRACTION is always the second axis, and
   * DENSITY or SLOPE the first for the speed-density and slope properties.
   */
  private static final Function1dProp.Axis SPEED_FRACTION = new Axis(Intl.intl("Speed Fraction"), 11);
  private static final Function1dProp.Axis DENSITY = new Axis(Intl.intl("Density"), 3);
  private static final Function1dProp.Axis SLOPE = new Axis(Intl.intl("Slope"), 7);
  /** SFPE: the speed falls in a straight line from its free value at 0.54 persons/m2 to 0 at 3.76. */
  private static final IFunction1d SFPE_FUNDAMENTAL = new TableFunction1d(List.of(new Point2d(0.54, 1), new Point2d(3.76, 0)));
  /**
   * Both public names refer to the very table that PROP_FUNDAMENTAL takes as its default, so
   * stairs and ramps start from the level speed-density curve.
   */
  public static final IFunction1d SFPE_STAIR_FUNCTION = SFPE_FUNDAMENTAL;
  public static final IFunction1d SFPE_RAMP_FUNCTION = SFPE_FUNDAMENTAL;

  /**
   * Never read from the store: get answers this key with getName().
   */
  public static final DisplayProp<String> PROP_NAME = new DisplayProp<>("name", "", Intl.intl("Name"));
  public static final DisplayProp<String> PROP_DESC = new DisplayProp<>("desc", "", Intl.intl("Description"));
  /**
   * The same key object as the model's tag key, so tags set through either name are one value.
   */
  public static final DisplayProp<Set<Tag>> PROP_TAGS = MerlinData.TAGS;
  /**
   * The last argument of a UrnProp is an editor factory; null here leaves the property without one
   * of its own, while the animation properties below pass a lambda.
   */
  public static final UrnProp<IAvatar> PROP_OCCMODEL = new UrnProp<>("occModel", new Urn<>(ResourceAvatar.ADULT), Intl.intl("3D Model"),
      Intl.intl("The 3D model that shows the occupants."), null);
  public static final ValueProp<Point3f> PROP_COLOR = new ValueProp<>("color", new Point3f(0f, 0.5f, 1f), Intl.intl("Color"), "");

  /**
   * EgressAgent.getSpeed reads the drawn value of this curve in metres per second.
   */
  public static final CurveProp PROP_MAXVEL = new CurveProp("maxVel", 1.19, 5, 0, Intl.intl("Speed"), Intl.intl("The speed of the occupants on level terrain when nothing slows them."));
  /**
   * EgressAgent.getDiameter reads the drawn value in metres; this default is also the shoulder
   * width of the default shape.
   */
  public static final CurveProp PROP_DIAMETER = new CurveProp("diameter", 0.4558, 6, 0, Intl.intl("Shoulder Width"), Intl.intl("The diameter of the occupants."));
  public static final CurveProp PROP_HEIGHT = new CurveProp("height", 1.8, 0, 0, Intl.intl("Height"), "");
  public static final CurveProp PROP_INIT_ORIENT = new CurveProp("initOrient", 0, 7, -360, Intl.intl("Initial Orientation"), Intl.intl("The direction the occupants face at the start, counterclockwise from +x."));
  public static final UrnProp<Integer> PROP_PRIORITY_LEVEL = new UrnProp<>("priority", new Urn<>(0), Intl.intl("Priority"),
      Intl.intl("Occupants of a higher priority go first where occupants meet."), null);

  /**
   * A null vehicle shape means a cylinder: get(PROP_SHAPE) then builds the shape from the diameter
   * and height parts.
   */
  public static final ValueProp<VehicleShape> PROP_VEHICLE_SHAPE = new ValueProp<>("vehicleShape", null, Intl.intl("Vehicle Shape"), "");
  /**
   * Also the squeeze factor of the default shape; it stays in effect for vehicle shapes, since get
   * and set carry it in both branches.
   */
  public static final ValueProp<Double> PROP_MIN_SQUEEZE_FACTOR_CONST = new ValueProp<>("minSqueezeFactor", 0.7, Intl.intl("Squeeze Factor"),
      Intl.intl("The smallest fraction of their diameter that the occupants shrink to in congestion; none: they keep it."));
  public static final ValueProp<UnitDouble> PROP_GEOM_DIAMETER = new ValueProp<>("geomDiameter", null, Intl.intl("Minimum Diameter"),
      Intl.intl("The diameter that the occupants take to pass through narrow geometry; none: they keep theirs."));
  /** The shape: a cylinder (diameter, height) or a vehicle shape, kept in the properties of its parts. */
  public static final ValueProp<OccShape> PROP_SHAPE = new ValueProp<>("shape", new OccShape(null, PROP_DIAMETER.defVal, null, PROP_HEIGHT.defVal, PROP_MIN_SQUEEZE_FACTOR_CONST.defVal),
      Intl.intl("Shape"), "");
  /** The properties that the shape is kept in. */
  static final List<IPropertySet.Prop<?>> SHAPE_PARTS = List.of(PROP_VEHICLE_SHAPE, PROP_DIAMETER, PROP_GEOM_DIAMETER, PROP_HEIGHT, PROP_MIN_SQUEEZE_FACTOR_CONST);

  public static final UrnProp<Boolean> PROP_ASSIST = new UrnProp<>("assist", new Urn<>(false), Intl.intl("Assisted"), Intl.intl("The occupants are moved by others."), null);
  public static final UrnProp<Boolean> PROP_REQUIRES_ASSISTANCE = new UrnProp<>("requiresAssistance", new Urn<>(false), Intl.intl("Requires Assistance"),
      Intl.intl("The occupants wait for assistants to move them."), null);
  /** Shown inverted: the check box says that the occupants ignore one-way doors. */
  public static final UrnProp<Boolean> PROP_OBEY_ONEWAY_DOORS = new UrnProp<>("obeyOnewayDoors", new Urn<>(true), Intl.intl("Ignore One-way Doors"),
      Intl.intl("The occupants may pass one-way doors against their direction."), null);
  public static final UrnProp<EscalatorPreference> PROP_ESCALATOR_PREF = new UrnProp<>("escalatorPref", new Urn<>(EscalatorPreference.NO_PREFERENCE),
      Intl.intl("Escalator Preference"), Intl.intl("How the occupants choose between escalators and stairs."), null);
  public static final CurveProp PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK = new CurveProp("attractorSeek", 1, 11, 0, Intl.intl("Seek Susceptibility"),
      Intl.intl("The chance that an occupant goes to a trigger that draws it."));
  public static final CurveProp PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE = new CurveProp("attractorIdle", 1, 11, 0, Intl.intl("Idle Susceptibility"),
      Intl.intl("The chance that an occupant waits at a trigger it reached."));
  public static final ValueProp<ObjsFilter<Attractor>> PROP_ATTRACTOR_RESTRICTIONS = new ValueProp<>("attractorRestrictions",
      new ObjsFilter<>(ObjsFilter.Mode.ALL, true, List.of()), Intl.intl("Triggers"), Intl.intl("The triggers that the occupants respond to."));
  /**
   * Empty objects and empty infos, so each type takes its first mode through getTypeInfo: doors
   * and rooms get NONE, elevators FROM_BEHAVIOR.
   */
  public static final ValueProp<CompRestrictions> PROP_RESTRICTED_COMPONENTS = new ValueProp<>("restrictedComponents",
      new CompRestrictions(List.of(), Map.of()), Intl.intl("Restricted Components"), Intl.intl("The components that the occupants may not use."));

  public static final CurveProp PROP_LOCAL_TRAVEL_TIME_FACTOR = new CurveProp("localTravelTime", 1, 11, 0, Intl.intl("Local Travel Time"),
      Intl.intl("The weight of the time to reach a door in choosing it."));
  public static final CurveProp PROP_LOCAL_QUEUE_TIME_FACTOR = new CurveProp("localQueueTime", 1, 11, 0, Intl.intl("Local Queue Time"),
      Intl.intl("The weight of the time spent queuing at a door in choosing it."));
  public static final CurveProp PROP_TAIL_TIME_FACTOR = new CurveProp("tailTime", 1, 11, 0, Intl.intl("Global Travel Time"),
      Intl.intl("The weight of the time from a door to the exit in choosing it."));
  public static final CurveProp PROP_ELEVATOR_WAIT_TIME = new CurveProp("elevatorWaitTime", 1, 1, 0, Intl.intl("Elevator Wait Time"),
      Intl.intl("How long the occupants wait for an elevator even when there is a faster way."));
  public static final CurveProp PROP_CURR_DOOR_PREF = new CurveProp("currDoorPref", 1, 10, 0, Intl.intl("Current Door Preference"),
      Intl.intl("How much the occupants stick to the door they chose: at 100 % they never switch, at 0 % freely."));
  public static final CurveProp PROP_CURRENT_ROOM_DIST_PENALTY = new CurveProp("currRoomDistPenalty", 1, 0, 0, Intl.intl("Current Room Distance Penalty"),
      Intl.intl("The distance added to the doors of the room the occupants are in."));

  /**
   * A Urn of Boolean rather than a plain flag, so like the other urn properties it is drawn per
   * occupant.
   */
  public static final UrnProp<Boolean> PROP_PRINT_EXTRA_OUTPUT = new UrnProp<>("printExtraOutput", new Urn<>(false), Intl.intl("Output Detailed Data"),
      Intl.intl("Write a file with the position and velocity of each occupant at each time step."), null);
  /**
   * The editor offers only the two listed strings, and the default "Stand" is one of them, so a
   * fresh profile shows a valid choice.
   */
  public static final UrnProp<String> PROP_ANIMS_IDLE = new UrnProp<>("animsIdle", new Urn<>("Stand"), Intl.intl("Idle Animation"),
      Intl.intl("How the occupants look while they stand."), (md, multi) -> new UrnChoiceEditor<>(List.of("Stand", "Look Around")));
  public static final UrnProp<String> PROP_ANIMS_MOVING = new UrnProp<>("animsMoving", new Urn<>("Walk"), Intl.intl("Moving Animation"),
      Intl.intl("How the occupants look while they move."), (md, multi) -> new UrnChoiceEditor<>(List.of("Walk", "Run")));

  public static final CurveProp PROP_ACCEL_TIME = new CurveProp("accelTime", 1.1, 1, 0, Intl.intl("Acceleration Time"),
      Intl.intl("The time to reach full speed from standing."));
  public static final CurveProp PROP_PERSIST_TIME = new CurveProp("persistTime", 1, 1, 0, Intl.intl("Persist Time"),
      Intl.intl("The time the occupants keep a raised priority when they make no progress."));
  public static final CurveProp PROP_COLLISION_RESPONSE_TIME = new CurveProp("collisionResponseTime", 1.5, 1, 0, Intl.intl("Collision Response Time"),
      Intl.intl("The time the occupants use to judge the distance they need to stop."));
  public static final CurveProp PROP_SLOW_FACTOR = new CurveProp("slowFactor", 0.1, 11, 0, Intl.intl("Slow Factor"),
      Intl.intl("The fraction of their speed below which the occupants consider more directions."));
  public static final CurveProp PROP_BOUNDARY_LAYER = new CurveProp("boundaryLayer", 0.1, 0, 0, Intl.intl("Wall Boundary Layer"),
      Intl.intl("The distance the occupants keep from walls."));
  /**
   * Kept as a plain value holding a curve, not as a CurveProp, with a constant 0.5 m curve as
   * default.
   */
  public static final ValueProp<ICurve> PROP_SPACING = new ValueProp<>("spacing", new ConstantCurve(new UnitDouble(0.5, SI.METER)), Intl.intl("Personal Distance"),
      Intl.intl("The distance the occupants keep to those ahead when queuing."));
  public static final CurveProp PROP_SOCIAL_DIST = new CurveProp("socialDist", 1.83, 0, 0, Intl.intl("Social Distance"),
      Intl.intl("The distance the occupants keep to the occupants chosen by Social Distance Occupants."));
  /**
   * The editor lists the model's tags, so the filter picks occupants by tag, not by object.
   */
  public static final ValueProp<ObjsFilter<Tag>> PROP_SOCIAL_DIST_FILTER = new ValueProp<>("socialDistFilter",
      new ObjsFilter<>(ObjsFilter.Mode.NONE, true, List.of()), Intl.intl("Social Distance Occupants"),
      Intl.intl("The occupants, by their tags, that the occupants keep the social distance to."),
      (md, multi) -> new ObjsFilterEditor<>(md, Tag.class, md.tags));
  /**
   * A constant fraction of 1, so by default smoke at any visibility leaves the speed unchanged.
   */
  public static final ProfileFunction1dProp PROP_SPEED_IN_SMOKE = new ProfileFunction1dProp("speedInSmoke", new ConstFunction1d(new UnitDouble(1, Unit.ONE)),
      new Function1dProp(Intl.intl("Speed in Smoke"), Intl.intl("The fraction of their speed that the occupants keep for each visibility."),
          new Axis(Intl.intl("Visibility"), 0), SPEED_FRACTION));

  public static final ProfileFunction1dProp PROP_FUNDAMENTAL = new ProfileFunction1dProp("fundamental", SFPE_FUNDAMENTAL,
      new Function1dProp(Intl.intl("Speed-Density"), Intl.intl("The fraction of their speed that the occupants keep for each density around them."), DENSITY, SPEED_FRACTION));
  /**
   * A constant over every slope: by default stairs keep 0.77 of the level speed in both
   * directions, and ramps all of it.
   */
  public static final ProfileFunction1dProp PROP_STAIR_SPEED_UP = slopeSpeed("stairSpeedUp", Intl.intl("Speed Fraction Up"), 0.77);
  public static final ProfileFunction1dProp PROP_STAIR_SPEED_DOWN = slopeSpeed("stairSpeedDown", Intl.intl("Speed Fraction Down"), 0.77);
  public static final ProfileFunction1dProp PROP_RAMP_SPEED_UP = slopeSpeed("rampSpeedUp", Intl.intl("Speed Fraction Up"), 1);
  public static final ProfileFunction1dProp PROP_RAMP_SPEED_DOWN = slopeSpeed("rampSpeedDown", Intl.intl("Speed Fraction Down"), 1);
  /**
   * Defaults to LevelProfileFunction, so each sloped path follows the level speed-density curve
   * until given a ConstProfileFunction.
   */
  public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_UP = slopeDensity("stairFundamentalUp", Intl.intl("Speed-Density Up"));
  public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_DOWN = slopeDensity("stairFundamentalDown", Intl.intl("Speed-Density Down"));
  public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_UP = slopeDensity("rampFundamentalUp", Intl.intl("Speed-Density Up"));
  public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_DOWN = slopeDensity("rampFundamentalDown", Intl.intl("Speed-Density Down"));

  /**
   * Scanned from a fresh default profile and kept only where the key is an IProfileProp. Static
   * initializers run in text order, so every key declared above is already set when this one runs.
   */
  private static final List<IProfileProp<?, ?>> PROFILE_PROPS = ScenarioUtil.getSortedAvailableDisplayProps(new OccProfile()).stream()
      .filter(IProfileProp.class::isInstance).<IProfileProp<?, ?>>map(p -> (IProfileProp<?, ?>) p).toList();

  public OccProfile(String name) {
    super(name);
  }

  /** A profile that holds every default. */
  public OccProfile() {
    // The nameless default profile is the one PROFILE_PROPS is scanned from.
    this("");
  }

  /**
   * Wraps a constant fraction as a function over the slope axis, so the default fraction applies
   * at every slope.
   */
  private static ProfileFunction1dProp slopeSpeed(String key, String desc, double fraction) {
    return new ProfileFunction1dProp(key, new ConstFunction1d(new UnitDouble(fraction, Unit.ONE)),
        new Function1dProp(desc, Intl.intl("The fraction of the level speed that the occupants keep for each slope."), SLOPE, SPEED_FRACTION));
  }

  /**
   * Every slope density property starts with a new LevelProfileFunction; because all of them are
   * equal, a fresh default compares equal to a stored one.
   */
  private static ProfileFunctionProp slopeDensity(String key, String desc) {
    return new ProfileFunctionProp(key, new LevelProfileFunction(),
        new Function1dProp(desc, Intl.intl("The fraction of their speed that the occupants keep for each density around them."), DENSITY, SPEED_FRACTION));
  }

  /** The named profile that this one stands for: a named profile stands for itself. */
  public OccProfile getProfParent() {
    // OwnProfile overrides this to return the occupant's base profile, the profile it falls back
    // on for values it does not hold.
    return this;
  }

  /** Every profile property. */
  public static Stream<IProfileProp<?, ?>> streamProfileProps() {
    // A new stream over the same list each call, so callers may consume it freely.
    return PROFILE_PROPS.stream();
  }

  /** Whether the profile holds its own value of prop; for the shape, of one of its parts. */
  public boolean isDefinedLocally(IPropertySet.Prop<?> prop) {
    // The shape counts as local when any single part is held; for example, a profile holding only
    // its own height reports the shape as local.
    return prop.equals(PROP_SHAPE) ? SHAPE_PARTS.stream().anyMatch(this::holds) : holds(prop);
  }

  /** How many profile properties the profile holds its own value of. */
  public int getNumLocal() {
    // Each key of PROFILE_PROPS is checked through isDefinedLocally, so the shape adds one when
    // any of its parts is held.
    return (int) streamProfileProps().filter(p -> isDefinedLocally(p.asProp())).count();
  }

  /** An occupant's value of prop, drawn the same way each time for the same seeds. */
  public <T> T toOccValue(IPropertySet.Prop<? extends IDistributedVal<T>> prop, long seed1, long seed2) {
    // Mixes both seeds and the key's hash; for seed1 = 2 and seed2 = 0 the seed is 62 * 31 + hash
    // = 1922 + hash. Long arithmetic wraps on overflow but stays deterministic, and the hash gives
    // each property of one occupant its own draw.
    long seed = (seed1 * 31 + seed2) * 31 + prop.key.hashCode();
    // get is virtual, so for an occupant's OwnProfile the distribution may come from its base
    // profile; the sample depends only on that distribution and the new Random.
    return get(prop).sample(new Random(seed));
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T get(IPropertySet.Prop<T> prop) {
    // OwnProfile sends PROP_NAME here through super.get, so an occupant's profile reports its base
    // profile's name.
    if (prop.equals(PROP_NAME)) {
      return (T) getName();
    } else if (prop.equals(PROP_SHAPE)) {
      // While a vehicle shape is set, the stored diameter, narrow-geometry diameter and height are
      // left out of the result, though they stay in the store.
      VehicleShape vehicle = get(PROP_VEHICLE_SHAPE);
      return (T) (vehicle != null ? new OccShape(vehicle, null, null, null, get(PROP_MIN_SQUEEZE_FACTOR_CONST))
          : new OccShape(null, get(PROP_DIAMETER), get(PROP_GEOM_DIAMETER), get(PROP_HEIGHT), get(PROP_MIN_SQUEEZE_FACTOR_CONST)));
    }
    // Every other key comes from the inherited store, with its default when nothing is held.
    return super.get(prop);
  }

  /** A vehicle shape leaves the cylinder's parts as they are, for when the profile is a cylinder again. */
  @Override
  public <T> void set(IPropertySet.Prop<T> prop, T value) {
    // Each part is written through set, which is virtual: on an occupant's OwnProfile, the parts
    // land in the occupant's own values under their local keys.
    if (prop.equals(PROP_SHAPE)) {
      // The value must be a non-null OccShape; any other value fails at this cast or at the field
      // reads below.
      OccShape shape = (OccShape) value;
      set(PROP_VEHICLE_SHAPE, shape.vehicleShape);
      if (shape.vehicleShape == null) {
        set(PROP_DIAMETER, shape.shoulderWidth);
        set(PROP_GEOM_DIAMETER, shape.geomShoulderWidth);
        set(PROP_HEIGHT, shape.height);
      }
      set(PROP_MIN_SQUEEZE_FACTOR_CONST, shape.minSqueezeFactor);
    } else {
      // Ordinary keys go straight to the inherited store, bypassing the shape split.
      super.set(prop, value);
    }
  }

  /** The value of a curve property, as the kind of curve the caller takes. */
  @SuppressWarnings("unchecked")
  public <T extends ICurve> T getProperty(CurveProp prop) {
    // The cast is unchecked, so asking for the wrong curve type fails only where the caller uses
    // the result.
    return (T) get(prop);
  }

  /**
   * Both overloads just call get, so shape and name keys get the same special handling here.
   */
  public <T> T getProperty(DisplayProp<T> prop) {
    return get(prop);
  }

  public <T> T getProperty(IPropertySet.Prop<T> prop) {
    return get(prop);
  }

  /** Sets prop to value unless that is its value already, so that an unchanged value stays where it comes from. */
  public <T> void setIfNotDefault(IPropertySet.Prop<T> prop, T value) {
    // get sees inherited values, so on an occupant's profile a value equal to its base profile's
    // value is not written and keeps following the base. For example, speed 1.19 on a base profile
    // holding 1.19 adds nothing.
    if (!Objects.equals(get(prop), value)) {
      set(prop, value);
    }
  }

  /** Every property of a profile. @param flags unused */
  public Iterable<?> getPropTypes(int flags) {
    // Builds a sorted list from ScenarioUtil on every call.
    return ScenarioUtil.getSortedAvailableDisplayProps(this);
  }

  /** A profile apart from any model, holding the values that this one has in the active scenario. */
  @Override
  @SuppressWarnings("unchecked")
  public OccProfile clone() {
    OccProfile copy = new OccProfile(getName());
    // Covers every display property, not just the profile properties of PROFILE_PROPS.
    for (Object p : getPropTypes(0)) {
      IPropertySet.Prop<Object> prop = ((IDisplayProp<Object>) p).asProp();
      // Only values getProp yields are copied; the others stay at the copy's defaults.
      getProp(prop).ifPresent(v -> copy.set(prop, v));
    }
    return copy;
  }

  public static IValEditor<IProfileFunction> newSlopedFundEditor(ProfileFunctionProp prop, Supplier<IFunction1d> levelFund) {
    // Passes the property's function description and a supplier of the level curve to the editor
    // factory.
    return Function1dEditorFactory.newSlopedEditor(prop.fprop, levelFund);
  }

  /** The speed-density profile of a sloped path. */
  public interface IProfileFunction extends Serializable {
  }

  /** A sloped path whose speed-density profile is the one of level terrain. */
  public static class LevelProfileFunction implements IProfileFunction {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean equals(Object o) {
      // Every LevelProfileFunction equals every other, so the constant hash keeps equals and
      // hashCode consistent.
      return o instanceof LevelProfileFunction;
    }

    @Override
    public int hashCode() {
      return 1;
    }
  }

  /** A sloped path with its own speed-density profile. */
  public static class ConstProfileFunction implements IProfileFunction {
    private static final long serialVersionUID = 1L;
    public final IFunction1d function;

    public ConstProfileFunction(IFunction1d function) {
      this.function = function;
    }

    @Override
    public boolean equals(Object o) {
      // Two functions are equal when they hold equal curves, which lets setIfNotDefault skip an
      // unchanged one.
      return o instanceof ConstProfileFunction f && Objects.equals(function, f.function);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(function);
    }
  }

  /**
   * The shape of the occupants: a cylinder, whose parts a vehicle shape leaves null, or a vehicle
   * shape. A null squeeze factor or narrow-geometry diameter: the occupants keep their diameter.
   */
  public static class OccShape implements Serializable {
    private static final long serialVersionUID = 1L;
    public final VehicleShape vehicleShape;
    public final ICurve shoulderWidth;
    public final UnitDouble geomShoulderWidth;
    public final ICurve height;
    public final Double minSqueezeFactor;
    public final VehicleShape.ShapeType type;

    public OccShape(VehicleShape vehicleShape, ICurve shoulderWidth, UnitDouble geomShoulderWidth, ICurve height, Double minSqueezeFactor) {
      this.vehicleShape = vehicleShape;
      this.shoulderWidth = shoulderWidth;
      this.geomShoulderWidth = geomShoulderWidth;
      this.height = height;
      this.minSqueezeFactor = minSqueezeFactor;
      // Derived once from vehicleShape: POLYGON when one is given, CYLINDER otherwise.
      type = vehicleShape != null ? VehicleShape.ShapeType.POLYGON : VehicleShape.ShapeType.CYLINDER;
    }

    public String format() {
      // A polygon shows its vehicle's name, a cylinder its formatted width and height curves.
      return type == VehicleShape.ShapeType.POLYGON ? String.format(Intl.intl("Polygon: %s"), vehicleShape.getName())
          : String.format(Intl.intl("Cylinder: %s wide, %s tall"), guiCurveUtil.format(shoulderWidth), guiCurveUtil.format(height));
    }

    @Override
    public boolean equals(Object o) {
      // The vehicle shape is compared by identity, the parts by value; type needs no check, since
      // it follows from vehicleShape.
      return o instanceof OccShape s && vehicleShape == s.vehicleShape && Objects.equals(shoulderWidth, s.shoulderWidth)
          && Objects.equals(geomShoulderWidth, s.geomShoulderWidth) && Objects.equals(height, s.height) && Objects.equals(minSqueezeFactor, s.minSqueezeFactor);
    }

    @Override
    public int hashCode() {
      // Leaves out vehicleShape, but objects that are equal have equal parts, so they still hash
      // alike.
      return Objects.hash(shoulderWidth, geomShoulderWidth, height, minSqueezeFactor);
    }
  }

  /**
   * The components that the occupants may not use: for each type of component, a mode, and for
   * the list mode the objects listed and whether they are the only ones used or the ones avoided.
   */
  public static class CompRestrictions implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Mode {
      ALL(Intl.intl("Restrict All"), Intl.intl("The occupants use none of them.")),
      UP_ONLY(Intl.intl("Restrict Up"), Intl.intl("The occupants do not use them going up.")),
      DOWN_ONLY(Intl.intl("Restrict Down"), Intl.intl("The occupants do not use them going down.")),
      FROM_BEHAVIOR(Intl.intl("From Behavior"), Intl.intl("The occupants use them when their behavior tells them to.")),
      NONE(Intl.intl("No Restrictions"), Intl.intl("The occupants use any of them.")),
      FROM_LIST(Intl.intl("From List"), Intl.intl("The occupants use only the ones listed, or avoid them."));

      public final String name;
      public final String desc;

      Mode(String name, String desc) {
        this.name = name;
        this.desc = desc;
      }
    }

    public enum Type {
      DOOR(Intl.intl("Doors:"), Intl.intl("Doors"), EgressDoor.class, Mode.NONE, Mode.FROM_LIST),
      ROOM(Intl.intl("Rooms:"), Intl.intl("Rooms"), EgressRoom.class, Mode.NONE, Mode.FROM_LIST),
      /**
       * The first mode listed is the default: FROM_BEHAVIOR for elevators and NONE for doors and
       * rooms.
       */
      ELEVATOR(Intl.intl("Elevators:"), Intl.intl("Elevators"), Elevator.class, Mode.FROM_BEHAVIOR, Mode.NONE, Mode.ALL, Mode.UP_ONLY, Mode.DOWN_ONLY, Mode.FROM_LIST);

      public final String lbl;
      public final String chooserLbl;
      public final Class<? extends IMerlinObj> clazz;
      /** Which objects of the class the list may hold. */
      public final Predicate<IMerlinObj> filter = obj -> true;
      /** The modes offered, the default first. */
      public final Mode[] modes;

      Type(String lbl, String chooserLbl, Class<? extends IMerlinObj> clazz, Mode... modes) {
        this.lbl = lbl;
        this.chooserLbl = chooserLbl;
        this.clazz = clazz;
        this.modes = modes;
      }
    }

    /** The mode of a type, and whether the objects listed are avoided (rejected) or the only ones used. */
    public static class CompRestrictionsInfo implements Serializable {
      private static final long serialVersionUID = 1L;
      public final boolean rejected;
      public final Mode mode;

      public CompRestrictionsInfo(boolean rejected, Mode mode) {
        this.rejected = rejected;
        this.mode = mode;
      }

      @Override
      public boolean equals(Object o) {
        return o instanceof CompRestrictionsInfo i && rejected == i.rejected && mode == i.mode;
      }

      @Override
      public int hashCode() {
        return Objects.hash(rejected, mode);
      }
    }

    private final ArrayList<IMerlinObj> d_objs;
    /**
     * Holds only the types given explicitly; missing types are filled in by getTypeInfo.
     */
    private final EnumMap<Type, CompRestrictionsInfo> d_infos = new EnumMap<>(Type.class);

    public CompRestrictions(Collection<? extends IMerlinObj> objs, Map<Type, CompRestrictionsInfo> infos) {
      // Copies the collection, so later changes to the caller's collection do not reach these
      // restrictions.
      d_objs = new ArrayList<>(objs);
      d_infos.putAll(infos);
    }

    /** The info of type; a type that has none takes its default mode. */
    public CompRestrictionsInfo getTypeInfo(Type type) {
      // A new default info on each miss, with rejected false and the type's first mode; for
      // example, ROOM gives (false, NONE).
      return d_infos.getOrDefault(type, new CompRestrictionsInfo(false, type.modes[0]));
    }

    /** The objects listed that are of the given class. */
    public <T> List<T> getObjs(Class<T> type) {
      // Keeps the listed order and casts each match, so a list of doors and rooms asked for
      // EgressDoor returns only the doors.
      return d_objs.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** These restrictions with other objects listed. */
    public CompRestrictions withObjs(Collection<? extends IMerlinObj> objs) {
      // The constructor copies the infos into its own map, so the result does not share state with
      // this object.
      return new CompRestrictions(objs, d_infos);
    }

    @Override
    public boolean equals(Object o) {
      // Ignores order and duplicates of the listed objects, and compares each type's effective
      // info, so a missing entry equals an explicit default one such as DOOR mapped to (false,
      // NONE).
      return o instanceof CompRestrictions r && new HashSet<>(d_objs).equals(new HashSet<>(r.d_objs))
          && List.of(Type.values()).stream().allMatch(t -> getTypeInfo(t).equals(r.getTypeInfo(t)));
    }

    @Override
    public int hashCode() {
      // Hashes only the set of objects; equal restrictions have equal sets, so this agrees with
      // equals.
      return new HashSet<>(d_objs).hashCode();
    }
  }
}
