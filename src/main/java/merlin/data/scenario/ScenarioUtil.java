package merlin.data.scenario;

public class ScenarioUtil {
  /**
   * A folder name for the scenario's files: the characters that a file name or a batch script
   * cannot hold become "_".
   */
  public static String scenarioDirectoryName(String scenarioName) {
    return scenarioName.replaceAll("[\\\\/:*?\"<>|%\\p{Cntrl}]", "_");
  }
}
