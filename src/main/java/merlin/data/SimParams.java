package merlin.data;

import merlin.Intl;
import merlin.data.property.DisplayProp;

/** The model's simulation parameters. */
public class SimParams extends AMerlinObj {
  private static final long serialVersionUID = 1L;

  public static final DisplayProp<Boolean> SMV_DATA_ENABLE = new DisplayProp<>("smvDataEnable", false, Intl.intl("Use FDS data"));
  public static final DisplayProp<String> SMV_DATA_FILE_NAME = new DisplayProp<>("smvDataFileName", null, Intl.intl("FDS data file"));
}
