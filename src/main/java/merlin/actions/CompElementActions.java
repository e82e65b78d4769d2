package merlin.actions;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.IPropertySet.Prop;

public class CompElementActions {
  /** The roots and the elements below them that hold a value of prop themselves. */
  public static Collection<ICompElement> flattenToLocallyDefined(Prop<?> prop, Collection<? extends ICompElement> roots) {
    Set<ICompElement> result = new LinkedHashSet<>();
    for (ICompElement root : roots) {
      if (root.getProp(prop).isPresent()) {
        result.add(root);
      }
      if (root instanceof Composite<?> c) {
        result.addAll(c.flatten(ICompElement.class, obj -> obj.getProp(prop).isPresent()));
      }
    }
    return result;
  }
}
