package merlin.data.property;

import thunderheadeng.util.IPropertySet;

/** A property that the user sees by name. */
public interface IDisplayProp<T> {
  String getDisplayName();

  /** A longer description, for tooltips; empty when there is none. */
  String getDisplayDesc();

  IPropertySet.Prop<T> asProp();
}
