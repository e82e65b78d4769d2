package merlin.actions;

import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;
import java.util.function.Function;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil.ScenarioOutputDir;

/**
 * Opens the results viewer. The viewer is a separate program; in its place, this plain stand-in
 * opens a window that shows what the run wrote: the results file, the summary, and the files of
 * the run.
 */
public class Behemoth {
  /** Asks which scenario's results to show, when there is more than one, and shows them. */
  public static void runScenarioPicker(Component parent, Collection<Scenario> scenarios, Function<Scenario,String> describe,
                                       Function<Scenario,ScenarioOutputDir> dirOf, Scenario defaultScenario)
  {
    Scenario s = ResultsUtil.pickScenario(MerlinApp.getAppData(), parent, scenarios, describe, defaultScenario,
                                          Intl.intl("Show the results of scenario:"));
    if (s != null) {
      run(dirOf.apply(s).getResultsFilePath().toString());
    }
  }

  /** Shows the results of the results file. */
  public static void run(String resultsPath) {
    File results = new File(resultsPath);
    StringBuilder text = new StringBuilder();
    try {
      Properties props = new Properties();
      try (InputStreamReader in = new InputStreamReader(new FileInputStream(results), StandardCharsets.UTF_8)) {
        props.load(in);
      }
      text.append(Files.readString(results.toPath(), StandardCharsets.UTF_8)).append('\n');
      File summary = new File(results.getParentFile(), props.getProperty("summary", ""));
      if (summary.isFile()) {
        text.append(Files.readString(summary.toPath(), StandardCharsets.UTF_8));
      }
      text.append(Intl.intl("Files:")).append('\n');
      File[] files = results.getParentFile().listFiles();
      Arrays.sort(files);
      for (File f : files) {
        text.append(String.format("\t%s\t%d bytes%n", f.getName(), f.length()));
      }
    } catch (IOException e) {
      JOptionPane.showMessageDialog(MerlinApp.getApp().getActiveFrame(),
                                    String.format(Intl.intl("No results could be read from %s:%n%s"), resultsPath, e),
                                    Intl.intl("Results"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    JTextArea area = new JTextArea(text.toString(), 30, 90);
    area.setEditable(false);
    area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    area.setCaretPosition(0);
    JFrame frame = new JFrame(Intl.intl("Results: ") + resultsPath);
    frame.add(new JScrollPane(area));
    frame.pack();
    frame.setLocationRelativeTo(MerlinApp.getApp().getMainFrame());
    frame.setVisible(true);
  }
}
