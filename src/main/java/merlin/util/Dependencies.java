package merlin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.actions.Undo;
import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.scenario.Scenario;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.Dependency;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The references between the model's objects. A group holds its members (CONTAINED_BY); any
 * property value that is a model object, or a collection, map or restrictions of them, refers to
 * them, in the object's own values and in each scenario's customized values; an occupant needs its
 * room, and a door its rooms.
 */
public class Dependencies {
  /** Told of one reference. */
  public interface IRefCallback {
    void found(IMerlinObj src, DLink link, IMerlinObj target);
  }

  /** Tells cb of each reference in the scope whose source and target pass the filters. */
  public static void getObjReferences(MerlinData md, int scope, Predicate<? super IMerlinObj> srcFilter,
                                      Predicate<? super IMerlinObj> targetFilter, IRefCallback cb)
  {
    forEachDependency(md, scope, dep -> {
      if (srcFilter.test(dep.source) && targetFilter.test(dep.target)) {
        cb.found(dep.source, dep.link(), dep.target);
      }
    });
  }

  /** The objects of the type that filter passes and that something in the scope refers to. */
  public static <T> Set<T> getObjReferences(MerlinData md, int scope, Class<T> type, Predicate<? super T> filter) {
    Set<T> result = new LinkedIdentityHashSet<>();
    forEachDependency(md, scope, dep -> {
      if (dep.link() != DLink.CONTAINED_BY && type.isInstance(dep.target) && filter.test(type.cast(dep.target))) {
        result.add(type.cast(dep.target));
      }
    });
    return result;
  }

  /**
   * Finds the references that a property whose value is a set holds: each element of the type
   * that filter passes (all when it is null), with the link given.
   */
  public static <O extends IDirectDependent<MerlinData>,E> DepCallback<MerlinData,O,Set<E>,E> newDependencyInSet(Prop<Set<E>> prop, DLink link,
                                                                                                              Class<E> type, Predicate<? super E> filter)
  {
    return (src, value, out) -> {
      for (E e : value) {
        if (type.isInstance(e) && (filter == null || filter.test(e))) {
          out.add(new Dependency<>(src, link, src, e));
        }
      }
    };
  }

  /** @param scope MerlinDepSnapshot.ACTIVE_SCENARIO or ALL_SCENARIOS */
  static void forEachDependency(MerlinData md, int scope, Consumer<Dependency<MerlinData,Ref,IMerlinObj,IMerlinObj>> out) {
    Scenario active = md.scenarios.getActive();
    List<Scenario> scenarios = md.scenarios.flatten(Scenario.class,
        s -> !s.isDefault() && (scope == MerlinDepSnapshot.ALL_SCENARIOS || s == active));
    for (IMerlinObj src : MerlinUtil.flatten(md.getChildren(), IMerlinObj.class)) {
      BiConsumer<Ref,Object> refs = (ref, value) -> {
        for (Object target : elements(value)) {
          if (target instanceof IMerlinObj t) {
            out.accept(new Dependency<>(src, DLink.STRONG, ref, t));
          }
        }
      };
      if (src instanceof Composite<?> group) {
        group.getMembers().forEach(m -> out.accept(new Dependency<>(src, DLink.CONTAINED_BY, null, m)));
      }
      if (src instanceof AMerlinObj obj) {
        obj.getLocalValues().forEach((prop, v) -> {
          if (scope == MerlinDepSnapshot.ALL_SCENARIOS || !active.isCustomized(obj, prop)) {
            refs.accept(new PropRef(prop, null), v);
          }
        });
        for (Scenario s : scenarios) {
          s.streamCustomVals(obj).forEach(p -> refs.accept(new PropRef((Prop<?>) p.v1, s), p.v2));
        }
      }
      // an occupant needs its room and a door its rooms: no other room can stand in for them
      if (src instanceof EgressAgent agent) {
        refs.accept(null, agent.getLocation().room());
      }
      if (src instanceof EgressDoor door) {
        refs.accept(null, Arrays.asList(door.getRoom1(), door.getRoom2()));
      }
    }
  }

  /** The objects that a property value holds: itself, a collection's elements, a map's keys or restricted components. */
  private static Collection<?> elements(Object value) {
    return value instanceof Collection<?> c ? c : value instanceof Map<?,?> m ? m.keySet()
        : value instanceof CompRestrictions r ? r.getObjs(IMerlinObj.class) : Collections.singleton(value);
  }

  /** One place where objects hold references, read and written whole. */
  interface Ref extends IDirectDependent<MerlinData>, IDirectDependent.IReplDep<MerlinData> {
    Object get(Object src);

    void set(Object src, Object value);

    /**
     * value with oldRef switched to newRef; in a set or restrictions, a null newRef drops oldRef;
     * in a map, oldRef's value goes to newRef unless newRef has one.
     */
    @SuppressWarnings("unchecked")
    default Object replaced(Object value, Object oldRef, Object newRef) {
      if (value instanceof Map<?,?> m) {
        Map<Object,Object> copy = new LinkedHashMap<>(m);
        Object v = copy.remove(oldRef);
        if (newRef != null) {
          copy.putIfAbsent(newRef, v);
        }
        return copy;
      }
      if (value instanceof CompRestrictions r) {
        return r.withObjs((Collection<IMerlinObj>) replaced(new LinkedHashSet<>(r.getObjs(IMerlinObj.class)), oldRef, newRef));
      }
      if (value instanceof Collection<?> c) {
        Collection<Object> copy = value instanceof Set ? new LinkedHashSet<>() : new ArrayList<>();
        c.forEach(e -> copy.add(e == oldRef ? newRef : e));
        if (value instanceof Set) {
          copy.remove(null);
        }
        return copy;
      }
      return value == oldRef ? newRef : value;
    }

    @Override
    default IReplDep<MerlinData> replDep() {
      return this;
    }

    @Override
    default void replace(MerlinData md, Object src, Object oldRef, Object newRef) {
      set(src, replaced(get(src), oldRef, newRef));
    }

    /** Restores the whole value, with ref in it, that src holds now. */
    @Override
    default void insertUndoEntry(MerlinData md, Object src, Object ref) {
      Undo.insertEntry(restorer(this, src, get(src)));
    }

    private static Undo.IUndoEntry restorer(Ref ref, Object src, Object value) {
      return md -> {
        Undo.IUndoEntry back = restorer(ref, src, ref.get(src));
        ref.set(src, value);
        return back;
      };
    }
  }

  /** A property's value: the object's own, or a scenario's customized one. */
  private record PropRef(Prop<?> prop, Scenario scenario) implements Ref {
    @Override
    public Object get(Object src) {
      return scenario == null ? ((AMerlinObj) src).getLocalValues().get(prop) : scenario.getCustomVal((ICompElement) src, prop);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void set(Object src, Object value) {
      if (scenario == null) {
        ((AMerlinObj) src).set((Prop<Object>) prop, value);
      } else {
        scenario.setCustomVal((ICompElement) src, (Prop<Object>) prop, value);
      }
    }
  }
}
