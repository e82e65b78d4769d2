package merlin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/** A named group of model objects; groups may hold groups. */
public class Composite<T extends IMerlinObj> extends NamedMerlinObj {
  private static final long serialVersionUID = 1L;
  private final ArrayList<T> d_members = new ArrayList<>();

  public Composite(String name) {
    super(name);
  }

  public void add(T obj) {
    insert(d_members.size(), obj);
  }

  public void insert(int index, T obj) {
    d_members.add(index, obj);
    if (obj instanceof AMerlinObj o) {
      o.setDomain(getDomain());
    }
    if (getDomain() != null) {
      getDomain().getEvents().added(obj);
    }
  }

  public void remove(Object obj) {
    if (d_members.remove(obj) && getDomain() != null) {
      getDomain().getEvents().removed(obj);
    }
  }

  public List<T> getMembers() {
    return d_members;
  }

  @Override
  void setDomain(MerlinData md) {
    super.setDomain(md);
    for (T m : d_members) {
      if (m instanceof AMerlinObj o) {
        o.setDomain(md);
      }
    }
  }

  /** Every object below this group, at any depth. */
  public List<IMerlinObj> flatten() {
    return flatten(IMerlinObj.class);
  }

  /** The members of the given type. */
  public <C> List<C> getMembers(Class<C> type) {
    return d_members.stream().filter(type::isInstance).map(type::cast).toList();
  }

  /** Every object below this group, at any depth, that is of the given type. */
  public <C> List<C> flatten(Class<C> type) {
    return flatten(type, obj -> true);
  }

  public <C> List<C> flatten(Class<C> type, Predicate<? super C> filter) {
    List<C> result = new ArrayList<>();
    for (T m : d_members) {
      if (type.isInstance(m) && filter.test(type.cast(m))) {
        result.add(type.cast(m));
      }
      if (m instanceof Composite<?> c) {
        result.addAll(c.flatten(type, filter));
      }
    }
    return result;
  }

  public <C> List<C> getDeepMembers(Class<C> type) {
    return flatten(type);
  }

  /** Every object below this group at any depth, groups left out. */
  public List<IMerlinObj> getDeepMembers() {
    return flatten(IMerlinObj.class, obj -> !(obj instanceof Composite));
  }

  /** Removes the given objects wherever they stand below this group. */
  public void removeAll(Collection<?> objs) {
    objs.forEach(this::remove);
    for (T m : d_members) {
      if (m instanceof Composite<?> c) {
        c.removeAll(objs);
      }
    }
  }
}
