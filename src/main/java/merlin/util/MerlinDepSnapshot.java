package merlin.util;

import merlin.data.MerlinData;

import thunderheadeng.dependencies.DepSnapshot;

/** The references between the model's objects at one moment. */
public class MerlinDepSnapshot extends DepSnapshot<MerlinData> {
  /** Scope: the references in the values that the active scenario shows. */
  public static final int ACTIVE_SCENARIO = 1;
  /** Scope: the references in the model's own values and in every scenario's. */
  public static final int ALL_SCENARIOS = 2;

  public MerlinDepSnapshot(MerlinData md, int scope) {
    Dependencies.forEachDependency(md, scope, this::add);
  }
}
