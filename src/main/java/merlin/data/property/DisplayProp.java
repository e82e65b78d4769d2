/*
 * A property key with a default value plus the name and the longer description the user sees;
 * asProp hands back this same object as a plain key.
 */
package merlin.data.property;

import thunderheadeng.util.IPropertySet;

public class DisplayProp<T> extends IPropertySet.Prop<T> implements IDisplayProp<T> {
  private static final long serialVersionUID = 1L;
  private final String d_displayName;
  private final String d_displayDesc;

  /**
   * The description is then empty, as getDisplayDesc allows.
   */
  public DisplayProp(String key, T defVal, String displayName) {
    this(key, defVal, displayName, "");
  }

  public DisplayProp(String key, T defVal, String displayName, String displayDesc) {
    super(key, defVal);
    d_displayName = displayName;
    d_displayDesc = displayDesc;
  }

  @Override
  public String getDisplayName() {
    return d_displayName;
  }

  @Override
  public String getDisplayDesc() {
    return d_displayDesc;
  }

  @Override
  public IPropertySet.Prop<T> asProp() {
    return this;
  }
}
