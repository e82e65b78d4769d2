package merlin.data.egress;

import java.util.stream.Collectors;

import merlin.data.scenario.Scenario;
import merlin.util.MerlinUtil;

import thunderheadeng.util.WarningReport;

/** A problem found in the model as one scenario makes it. */
public class ScenarioSimError implements WarningReport.IWarning {
  public final Scenario scenario;
  public final SimError error;

  public ScenarioSimError(Scenario scenario, SimError error) {
    this.scenario = scenario;
    this.error = error;
  }

  /** 0 the message, 1 the fix, 2 the objects concerned, 3 the scenario. */
  @Override
  public Object getValue(int column) {
    return switch (column) {
      case 0 -> error.cause;
      case 1 -> error.fix;
      case 2 -> error.causeObjs.stream().map(MerlinUtil::getName).collect(Collectors.joining(", "));
      default -> scenario.getName();
    };
  }
}
