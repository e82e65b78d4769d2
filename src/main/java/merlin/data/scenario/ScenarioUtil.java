package merlin.data.scenario;

import java.util.Collection;
import java.util.Set;

import merlin.data.ICompElement;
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
}
