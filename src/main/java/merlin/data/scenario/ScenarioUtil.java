package merlin.data.scenario;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import merlin.actions.InfernoUtil;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.property.IDisplayProp;

import thunderheadeng.util.IPropertySet.Prop;

public class ScenarioUtil {
  /** The default scenario first, then by name. */
  public static final Comparator<Scenario> SCENARIO_SORTER = Comparator.comparing((Scenario s) -> !s.isDefault())
      .thenComparing(Scenario::getName, String.CASE_INSENSITIVE_ORDER);

  /** Told of each scenario in turn while it is the active one. */
  public interface ScenarioCallback {
    /**
     * @param prevActive whether the scenario was the active one before
     * @return whether to go on with the next scenario
     */
    boolean run(Scenario scenario, int index, int count, boolean prevActive);
  }

  /**
   * Makes each scenario the active one in turn, so that the model gives its values, and calls cb;
   * the scenario active before is active again afterwards.
   *
   * @param readLock whether each call holds the model's read lock
   */
  public static void forEachScenarioActivated(MerlinData md, Collection<Scenario> scenarios, boolean readLock, ScenarioCallback cb) {
    Scenario before = md.scenarios.getActive();
    try {
      int index = 0;
      for (Scenario s : List.copyOf(scenarios)) {
        md.scenarios.setActive(s);
        boolean goOn;
        if (readLock) {
          try (MerlinData.ReadLock lock = md.lockRead()) {
            goOn = cb.run(s, index, scenarios.size(), s == before);
          }
        } else {
          goOn = cb.run(s, index, scenarios.size(), s == before);
        }
        if (!goOn) {
          break;
        }
        index++;
      }
    } finally {
      md.scenarios.setActive(before);
    }
  }

  /**
   * Where the results of a scenario go. For the model file dir/root.pth, they go to dir/root/ when
   * the model has one scenario, and to dir/root/scenario/ when it has several; their files are
   * named after root.
   */
  public static class ScenarioOutputDir {
    public final String scenarioName;
    public final Path outputDirPath;
    public final String baseName;
    public final Path pthFileName;

    ScenarioOutputDir(String scenarioName, Path outputDirPath, String baseName, Path pthFileName) {
      this.scenarioName = scenarioName;
      this.outputDirPath = outputDirPath;
      this.baseName = baseName;
      this.pthFileName = pthFileName;
    }

    public Path getResultsFilePath() {
      return outputDirPath.resolve(baseName + ".pfr");
    }

    public Path getSnapshotFilePath() {
      return outputDirPath.resolve(baseName + "_snapshots.ser");
    }

    /** Where the simulator's data waits while the scenarios before it run. */
    public Path getKBPath() {
      return outputDirPath.resolve(baseName + ".kb");
    }
  }

  /** @throws IOException when the model file's name gives no folder */
  public static ScenarioOutputDir getOutputDir(String modelFilename, String scenarioName, int modelScenarioCount) throws IOException {
    try {
      Path pth = new File(modelFilename).getAbsoluteFile().toPath().normalize();
      String root = InfernoUtil.rootFn(pth.toString());
      Path dir = pth.resolveSibling(root);
      if (modelScenarioCount > 1) {
        dir = dir.resolve(scenarioDirectoryName(scenarioName));
      }
      return new ScenarioOutputDir(scenarioName, dir, root, pth);
    } catch (InvalidPathException e) {
      throw new IOException(e);
    }
  }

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

  /** The properties of obj that a user sees, the public constants of its class, each once (a constant may be another's alias), by name. */
  public static List<IDisplayProp<?>> getSortedAvailableDisplayProps(IMerlinObj obj) {
    Set<IDisplayProp<?>> found = new LinkedHashSet<>();
    for (Field f : obj.getClass().getFields()) {
      if (Modifier.isStatic(f.getModifiers()) && IDisplayProp.class.isAssignableFrom(f.getType())) {
        try {
          found.add((IDisplayProp<?>) f.get(null));
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    List<IDisplayProp<?>> props = new ArrayList<>(found);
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
