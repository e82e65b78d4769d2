package merlin.data.property;

import merlin.Intl;

import thunderheadeng.util.IPropertySet;

/** A property that the user sees by name. */
public interface IDisplayProp<T> {
  String getDisplayName();

  /** A longer description, for tooltips; empty when there is none. */
  String getDisplayDesc();

  IPropertySet.Prop<T> asProp();

  /** The name as a form's label shows it, e.g. "Speed:". */
  default String getNameWithColon() {
    return String.format(Intl.intl("%s:"), getDisplayName());
  }
}
