package merlin.data;

import java.util.Optional;

import merlin.data.property.IDisplayProp;

import thunderheadeng.util.IPropertySet;

/** A model object with properties that scenarios can customize. */
public interface ICompElement extends IMerlinObj {
  /** The value of a property over several objects that hold different values. */
  Object NON_UNIFORM = new Object();
  /** The value of a property that an object does not have. */
  Object NOT_SUPPORTED = new Object();

  /** The value of prop, or NOT_SUPPORTED when the object has no such property. */
  <T> T getSupportedValue(IPropertySet.Prop<T> prop);

  <T> T getProperty(IDisplayProp<T> prop);

  /** The object's own value of prop; empty when it holds none. */
  <T> Optional<T> getProp(IPropertySet.Prop<T> prop);

  <T> void setProp(IPropertySet.Prop<T> prop, T value);
}
