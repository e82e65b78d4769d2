package merlin.data.property;

import thunderheadeng.util.IPropertySet;

/** A property that the user sees by name. */
public interface IDisplayProp<T> {
  String getDisplayName();

  IPropertySet.Prop<T> asProp();
}
