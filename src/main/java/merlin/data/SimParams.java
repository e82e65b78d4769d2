/*
 * Declares the model's simulation parameters as typed properties, each with a key, a default value
 * and a name to show. ud builds those whose default is a number in a unit, and flag those whose
 * default is a boolean. The constants are static and name the parameters and their defaults for
 * every model. MerlinData holds one SimParams instance per model and sets its domain.
 */
package merlin.data;

import merlin.Intl;
import merlin.data.property.DisplayProp;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** The model's simulation parameters. */
public class SimParams extends AMerlinObj {
  private static final long serialVersionUID = 1L;

  public static final DisplayProp<Boolean> SMV_DATA_ENABLE = new DisplayProp<>("smvDataEnable", false, Intl.intl("Use FDS data"));
  public static final DisplayProp<String> SMV_DATA_FILE_NAME = new DisplayProp<>("smvDataFileName", null, Intl.intl("FDS data file"));

  // The parameters that Model > Simulation Parameters edits, by tab of its dialog.
  /** How the navigation mesh is refined: not at all, to a largest triangle area, or to a longest edge and smallest angle. */
  public enum NavMeshRefinement { NONE, TRIANGLE_AREA, EDGE_LENGTH }

  /**
   * RUNTIME_MAX defaults to 3600 s, one hour, and the flag before it to off; they are separate
   * keys, so setting one leaves the other unchanged.
   */
  public static final DisplayProp<Boolean> RUNTIME_MAX_FLAG = flag("runtimeMaxFlag", false, Intl.intl("Limit Run Time"));
  public static final DisplayProp<UnitDouble> RUNTIME_MAX = ud("runtimeMax", 3600, SI.SECOND, Intl.intl("Max Time"));
  /**
   * At 0.025 s per step a simulated second takes 40 steps, so a run capped at the default 3600 s
   * takes 144,000 steps.
   */
  public static final DisplayProp<UnitDouble> DT_SIM = ud("dtSim", 0.025, SI.SECOND, Intl.intl("Time Step"));

  /**
   * These three intervals default to 1 s each; with DT_SIM at 0.025 s that is once every 40 steps.
   */
  public static final DisplayProp<UnitDouble> DT_VIS = ud("dtVis", 1, SI.SECOND, Intl.intl("3D Output Interval"));
  public static final DisplayProp<UnitDouble> DT_CSV = ud("dtCsv", 1, SI.SECOND, Intl.intl("CSV Output Interval"));
  public static final DisplayProp<UnitDouble> DT_STATUS = ud("dtStatus", 1, SI.SECOND, Intl.intl("Status Interval"));
  /**
   * The slow speed is 0.25 m/s and the averaging time below it 5 s.
   */
  public static final DisplayProp<UnitDouble> LOW_SPEED_THRESHOLD = ud("lowSpeedThreshold", 0.25, SI.METERS_PER_SECOND, Intl.intl("Slow Speed"));
  public static final DisplayProp<UnitDouble> LOW_SPEED_AVERAGING_TIME = ud("lowSpeedAveragingTime", 5, SI.SECOND, Intl.intl("Speed Averaging Time"));
  /** True: one CSV file for all occupants; false: one per occupant. */
  public static final DisplayProp<Boolean> OCC_CSV_FILE_MERGE = flag("occCsvFileMerge", true, Intl.intl("Occupant CSV Output"));
  public static final DisplayProp<Boolean> MEASUREMENT_REGION_SEEK_SPEED = flag("measurementRegionSeekSpeed", false, Intl.intl("Density Regions Report Seek Speed"));
  public static final DisplayProp<Boolean> WRITE_OCCUPANT_PARAMS_FILE = flag("writeOccupantParamsFile", false, Intl.intl("Write Occupant Parameters File"));
  public static final DisplayProp<Boolean> WRITE_JSON_FILES = flag("writeJsonFiles", false, Intl.intl("Write JSON Files"));
  public static final DisplayProp<Boolean> WRITE_SOCIAL_DISTANCE = flag("writeSocialDistance", false, Intl.intl("Write Social Distance Output"));
  public static final DisplayProp<UnitDouble> SOCIAL_DISTANCE = ud("socialDistance", 2, SI.METER, Intl.intl("Social Distance"));

  /**
   * Unlike the SI defaults around it, this default is given in inches; 1 in is 0.0254 m.
   */
  public static final DisplayProp<UnitDouble> MAX_TRIM_ERROR = ud("maxTrimError", 1, NonSI.INCH, Intl.intl("Max Trim Error"));
  public static final DisplayProp<NavMeshRefinement> NAVMESH_REFINEMENT = new DisplayProp<>("navMeshRefinement", NavMeshRefinement.NONE, Intl.intl("Navigation Mesh Refinement"));
  /**
   * Going by the NavMeshRefinement modes, MAX_EDGE_LENGTH and MIN_ANGLE belong to EDGE_LENGTH and
   * MAX_TRIANGLE_AREA to TRIANGLE_AREA.
   */
  public static final DisplayProp<UnitDouble> MAX_EDGE_LENGTH = ud("maxEdgeLength", 2.5, SI.METER, Intl.intl("Max Edge Length"));
  public static final DisplayProp<UnitDouble> MIN_ANGLE = ud("minAngle", 20, NonSI.DEGREE_ANGLE, Intl.intl("Min Angle"));
  /**
   * SI.METER.pow(2) makes the unit square metres, so the default is 2 m².
   */
  public static final DisplayProp<UnitDouble> MAX_TRIANGLE_AREA = ud("maxTriangleArea", 2, SI.METER.pow(2), Intl.intl("Max Triangle Area"));

  /** True: steering mode; false: SFPE mode. */
  public static final DisplayProp<Boolean> REACTIVE_STEERING = flag("reactiveSteering", true, Intl.intl("Behavior Mode"));
  public static final DisplayProp<UnitDouble> DT_STEER_UPDATE = ud("dtSteerUpdate", 0.1, SI.SECOND, Intl.intl("Steering Update Interval"));
  public static final DisplayProp<Double> MIN_FLOWRATE_FACTOR = new DisplayProp<>("minFlowrateFactor", 0.1, Intl.intl("Min Flow Rate Factor"));
  public static final DisplayProp<Boolean> HANDLE_COLLISIONS = flag("handleCollisions", true, Intl.intl("Collision Handling"));
  public static final DisplayProp<Boolean> FORCE_SEPARATION = flag("forceSeparation", false, Intl.intl("Force Separation"));
  public static final DisplayProp<Boolean> USE_DOOR_QUEUES = flag("useDoorQueues", false, Intl.intl("Limit Door Flow Rate"));
  public static final DisplayProp<UnitDouble> DOOR_BOUNDARY_LAYER = ud("doorBoundaryLayer", 0.15, SI.METER, Intl.intl("Door Boundary Layer"));
  /**
   * METER.times(SECOND).pow(-1) is 1/(m·s), a count per second per metre of width. At 1.32, a 0.9
   * m wide door passes at most 1.32 × 0.9 ≈ 1.19 occupants per second.
   */
  public static final DisplayProp<UnitDouble> SPECIFIC_FLOW_STEERING = ud("specificFlowSteering", 1.32, SI.METER.times(SI.SECOND).pow(-1), Intl.intl("Max Specific Flow"));
  /**
   * The unit is 1/m², so a 10 m² room at 1.88 per m² holds about 18.8 occupants.
   */
  public static final DisplayProp<UnitDouble> DENSITY_MAX = ud("densityMax", 1.88, SI.METER.pow(-2), Intl.intl("Max Room Density"));
  /** True: the specific flow of a door is calculated from the density; false: always the maximum. */
  public static final DisplayProp<Boolean> DOOR_FLOW_DENSITY_FLAG = flag("doorFlowDensityFlag", true, Intl.intl("High Density Door Flow"));
  public static final DisplayProp<Boolean> USE_PROFILE_FUNDAMENTAL = flag("useProfileFundamental", false, Intl.intl("Profile Speed-Density Relationship"));
  public static final DisplayProp<Double> MIN_SFPE_VELOCITY_FRACTION = new DisplayProp<>("minSfpeVelocityFraction", 0.15, Intl.intl("Min Speed Fraction"));

  /**
   * The unit is NonSI.PERCENT, so 12 stands for 12 %, not 0.12.
   */
  public static final DisplayProp<UnitDouble> HYPOXIA_LIMIT = ud("hypoxiaLimit", 12, NonSI.PERCENT, Intl.intl("Hypoxia O2 Limit"));

  public static final DisplayProp<Boolean> SHOW_RUNTIME_VIS = flag("showRuntimeVis", false, Intl.intl("Show Runtime Visualization"));
  /** 0 s: no restart files. */
  public static final DisplayProp<UnitDouble> DT_SNAPSHOT = ud("dtSnapshot", 0, SI.SECOND, Intl.intl("Restart File Interval"));
  /**
   * These two defaults, like those of MIN_FLOWRATE_FACTOR and MIN_SFPE_VELOCITY_FRACTION, are
   * plain Double values with no unit attached.
   */
  public static final DisplayProp<Double> EDGE_ERROR = new DisplayProp<>("edgeError", 0.01, Intl.intl("Edge Extraction Error"));
  public static final DisplayProp<Double> FACE_ERROR = new DisplayProp<>("faceError", 0.01, Intl.intl("Face Extraction Error"));
  public static final DisplayProp<UnitDouble> ATTRACTOR_DEFAULT_IDLE_TIME = ud("attractorDefaultIdleTime", 10, SI.SECOND, Intl.intl("Attractor Idle Time"));
  public static final DisplayProp<UnitDouble> OCC_TARGET_CONFLICT_RESOLVE_TIME = ud("occTargetConflictResolveTime", 1, SI.SECOND, Intl.intl("Target Conflict Resolve Time"));
  public static final DisplayProp<UnitDouble> DYNAMIC_TARGET_SEARCH_DT = ud("dynamicTargetSearchDt", 1, SI.SECOND, Intl.intl("Dynamic Target Search Interval"));
  public static final DisplayProp<Boolean> ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS = flag("enableVehicleLateralMovementVis", false, Intl.intl("Vehicle Lateral Movement"));

  /**
   * Wraps value and unit in a UnitDouble default; ud("dtSim", 0.025, SI.SECOND, …) gives a default
   * of 0.025 s.
   */
  private static DisplayProp<UnitDouble> ud(String key, double value, Unit<?> unit, String name) {
    return new DisplayProp<>(key, new UnitDouble(value, unit), name);
  }

  /**
   * The boolean default is boxed into the DisplayProp, as for any property built without a unit.
   */
  private static DisplayProp<Boolean> flag(String key, boolean value, String name) {
    return new DisplayProp<>(key, value, name);
  }
}
