package merlin.data;

import merlin.data.property.IDisplayProp;

import thunderheadeng.util.IPropertySet;

/** A model object with properties that scenarios can customize. */
public interface ICompElement extends IMerlinObj {
  <T> T getProperty(IDisplayProp<T> prop);

  <T> void setProp(IPropertySet.Prop<T> prop, T value);
}
