package merlin.data;

import merlin.Intl;
import merlin.data.property.DisplayProp;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/** The model's simulation parameters. */
public class SimParams extends AMerlinObj {
  private static final long serialVersionUID = 1L;

  public static final DisplayProp<Boolean> SMV_DATA_ENABLE = new DisplayProp<>("smvDataEnable", false, Intl.intl("Use FDS data"));
  public static final DisplayProp<String> SMV_DATA_FILE_NAME = new DisplayProp<>("smvDataFileName", null, Intl.intl("FDS data file"));
  public static final DisplayProp<UnitDouble> DT_SIM = new DisplayProp<>("dtSim", new UnitDouble(0.025, SI.SECOND), Intl.intl("Time Step"));
  public static final DisplayProp<Boolean> RUNTIME_MAX_FLAG = new DisplayProp<>("runtimeMaxFlag", false, Intl.intl("Limit Simulation Time"));
  public static final DisplayProp<UnitDouble> RUNTIME_MAX = new DisplayProp<>("runtimeMax", new UnitDouble(900.0, SI.SECOND), Intl.intl("Max Simulation Time"));
  public static final DisplayProp<UnitDouble> DT_CSV = new DisplayProp<>("dtCsv", new UnitDouble(1.0, SI.SECOND), Intl.intl("CSV Output Interval"));
  /** The interval of the restart files; 0 for none. */
  public static final DisplayProp<UnitDouble> DT_SNAPSHOT = new DisplayProp<>("dtSnapshot", new UnitDouble(0.0, SI.SECOND), Intl.intl("Restart File Interval"));
  public static final DisplayProp<Boolean> FORCE_SEPARATION = new DisplayProp<>("forceSeparation", false, Intl.intl("Forced Separation"));
}
