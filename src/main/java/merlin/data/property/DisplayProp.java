package merlin.data.property;

import thunderheadeng.util.IPropertySet;

public class DisplayProp<T> extends IPropertySet.Prop<T> implements IDisplayProp<T> {
  private static final long serialVersionUID = 1L;
  private final String d_displayName;

  public DisplayProp(String key, T defVal, String displayName) {
    super(key, defVal);
    d_displayName = displayName;
  }

  @Override
  public String getDisplayName() {
    return d_displayName;
  }

  @Override
  public IPropertySet.Prop<T> asProp() {
    return this;
  }
}
