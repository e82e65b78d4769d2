package merlin.data;

import java.util.Optional;

import merlin.data.property.IDisplayProp;

import thunderheadeng.util.IPropertySet;

/** A model object with properties that scenarios can customize. */
public interface ICompElement extends IMerlinObj {
  <T> T getProperty(IDisplayProp<T> prop);

  /** The object's own value of prop; empty when it holds none. */
  <T> Optional<T> getProp(IPropertySet.Prop<T> prop);

  <T> void setProp(IPropertySet.Prop<T> prop, T value);
}
