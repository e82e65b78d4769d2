package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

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

  /**
   * A property of several objects at once: it reads the value they share (ICompElement.NON_UNIFORM
   * when they differ, NOT_SUPPORTED when none has it) and writes one value to each of them.
   */
  public interface IObjectProp<ObjT, ValT> {
    /** The objects among objs that have the property. */
    Collection<? extends ObjT> filterObjs(Collection<? extends ObjT> objs);

    Object get(MerlinData md, Collection<? extends ObjT> objs);

    void set(MerlinData md, Collection<? extends ObjT> objs, ValT value);
  }

  /** The value that values share: NOT_SUPPORTED for none or when one is, NON_UNIFORM when they differ. */
  static Object common(List<Object> values) {
    if (values.isEmpty() || values.contains(ICompElement.NOT_SUPPORTED)) {
      return ICompElement.NOT_SUPPORTED;
    }
    return values.stream().allMatch(v -> Objects.equals(v, values.get(0))) ? values.get(0) : ICompElement.NON_UNIFORM;
  }

  /** A model property of the objects. */
  public static class DefProp<T> implements IObjectProp<ICompElement, T> {
    private final Prop<T> d_prop;
    private final boolean d_filter;

    public DefProp(Prop<T> prop) {
      this(prop, false);
    }

    /** @param filter whether the objects that lack the property are left out, rather than make it unsupported */
    public DefProp(Prop<T> prop, boolean filter) {
      d_prop = prop;
      d_filter = filter;
    }

    @Override
    public Collection<? extends ICompElement> filterObjs(Collection<? extends ICompElement> objs) {
      return objs.stream().filter(o -> o.getSupportedValue(d_prop) != ICompElement.NOT_SUPPORTED).toList();
    }

    @Override
    public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
      List<Object> values = new ArrayList<>();
      (d_filter ? filterObjs(objs) : objs).forEach(o -> values.add(o.getSupportedValue(d_prop)));
      return common(values);
    }

    @Override
    public void set(MerlinData md, Collection<? extends ICompElement> objs, T value) {
      filterObjs(objs).forEach(o -> o.setProp(d_prop, value));
    }
  }

  /** A property read from a base property of each object with getter, and written to it with setter. */
  public static class MappedProp<ObjT, ValT, BaseT> implements IObjectProp<ObjT, ValT> {
    private final IObjectProp<ObjT, BaseT> d_base;
    private final BiFunction<ObjT, BaseT, ValT> d_getter;
    private final BiFunction<ObjT, ValT, BaseT> d_setter;

    public MappedProp(IObjectProp<ObjT, BaseT> base, BiFunction<ObjT, BaseT, ValT> getter, BiFunction<ObjT, ValT, BaseT> setter) {
      d_base = base;
      d_getter = getter;
      d_setter = setter;
    }

    @Override
    public Collection<? extends ObjT> filterObjs(Collection<? extends ObjT> objs) {
      return d_base.filterObjs(objs);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object get(MerlinData md, Collection<? extends ObjT> objs) {
      List<Object> values = new ArrayList<>();
      for (ObjT obj : filterObjs(objs)) {
        Object base = d_base.get(md, List.of(obj));
        values.add(base == ICompElement.NOT_SUPPORTED || base == ICompElement.NON_UNIFORM ? base : d_getter.apply(obj, (BaseT) base));
      }
      return common(values);
    }

    @Override
    public void set(MerlinData md, Collection<? extends ObjT> objs, ValT value) {
      for (ObjT obj : filterObjs(objs)) {
        d_base.set(md, List.of(obj), d_setter.apply(obj, value));
      }
    }
  }
}
