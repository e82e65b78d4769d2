package merlin.data.scenario;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.property.IDisplayProp;

import thunderheadeng.util.IPropertySet.Prop;

public class ScenarioUtil {
  /**
   * A folder name for the scenario's files: the characters that a file name or a batch script
   * cannot hold become "_".
   */
  public static String scenarioDirectoryName(String scenarioName) {
    return scenarioName.replaceAll("[\\\\/:*?\"<>|%\\p{Cntrl}]", "_");
  }

  /** Whether the active scenario, when it is not the default one, customizes prop of obj. */
  public static Boolean isLabelActiveOverride(MerlinData md, ICompElement obj, Object prop) {
    Scenario active = md.scenarios.getActive();
    Object key = prop instanceof IDisplayProp<?> p ? p.asProp() : prop;
    return !active.isDefault() && obj != null && key instanceof Prop<?> k && active.isCustomized(obj, k);
  }

  /**
   * Whether the active scenario customizes any of props on each of objs: true for all of them,
   * false for none, null when some objects have it and some not.
   */
  public static Boolean isLabelActiveOverride(MerlinData md, Collection<? extends ICompElement> objs, Set<?> props) {
    long count = objs.stream().filter(obj -> props.stream().anyMatch(p -> isLabelActiveOverride(md, obj, p))).count();
    return count == 0 ? Boolean.FALSE : count == objs.size() ? Boolean.TRUE : null;
  }

  /** The properties that a scenario customizes on every one of some objects. */
  public record MixedOverrideState(Set<IDisplayProp<?>> overrides) {
    public static final MixedOverrideState EMPTY = new MixedOverrideState(Set.of());

    /** The state as a chooser shows it, for the properties it offers. */
    public OverrideSelection toDisplay(List<IDisplayProp<?>> available) {
      Set<IDisplayProp<?>> selected = new LinkedHashSet<>(available);
      selected.retainAll(overrides);
      return new OverrideSelection(selected);
    }
  }

  /** The properties checked in a chooser. */
  public record OverrideSelection(Set<IDisplayProp<?>> selected) {
    public MixedOverrideState toStorage() {
      return new MixedOverrideState(selected);
    }
  }

  /** The properties of obj that a user sees, the public constants of its class, by name. */
  public static List<IDisplayProp<?>> getSortedAvailableDisplayProps(IMerlinObj obj) {
    List<IDisplayProp<?>> props = new ArrayList<>();
    for (Field f : obj.getClass().getFields()) {
      if (Modifier.isStatic(f.getModifiers()) && IDisplayProp.class.isAssignableFrom(f.getType())) {
        try {
          props.add((IDisplayProp<?>) f.get(null));
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    props.sort(Comparator.comparing(IDisplayProp::getDisplayName));
    return props;
  }

  public static MixedOverrideState getScenarioOverrideState(Scenario scenario, Collection<? extends ICompElement> objs) {
    Set<IDisplayProp<?>> overrides = new LinkedHashSet<>();
    if (!objs.isEmpty()) {
      for (IDisplayProp<?> p : getSortedAvailableDisplayProps(objs.iterator().next())) {
        if (objs.stream().allMatch(obj -> scenario.isCustomized(obj, p.asProp()))) {
          overrides.add(p);
        }
      }
    }
    return new MixedOverrideState(overrides);
  }

  /**
   * Makes scenario customize, on each of objs, exactly the properties of state: one that it starts
   * to customize keeps the value of the default scenario until set; one that it stops takes that
   * value again.
   */
  @SuppressWarnings("unchecked")
  public static void applyScenarioOverrideState(MerlinData md, Scenario scenario, Collection<? extends ICompElement> objs, MixedOverrideState state) {
    for (ICompElement obj : objs) {
      for (IDisplayProp<?> p : getSortedAvailableDisplayProps(obj)) {
        Prop<?> key = p.asProp();
        boolean customize = state.overrides().contains(p);
        if (customize != scenario.isCustomized(obj, key)) {
          if (customize) {
            scenario.setCustomVal(obj, (Prop<Object>) key, md.scenarios.getDefault().getObjValue(obj, p).get());
          } else {
            scenario.removeCustomVal(obj, key);
          }
          md.getEvents().changed(obj, key);
        }
      }
    }
  }
}
