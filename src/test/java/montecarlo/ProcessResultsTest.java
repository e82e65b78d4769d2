/*
 * Runs ProcessResults.main on temporary case folders and checks the CSV and HTML statistics it
 * writes. Each case holds an empty .pth model and a results folder with a summary that
 * SummaryWriter wrote. Every expected figure follows from the times handed to runCase. Each case
 * row has the mean and population standard deviation of its times. The ALL row takes the mean of
 * the case means and the root mean square of the case deviations, while min and max span all
 * occupants.
 */
package montecarlo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.sim.output.SummaryWriter;
import inferno.sim.output.SummaryWriter.OccResult;

/** ProcessResults over case folders whose runs left summary files. */
class ProcessResultsTest {
  @TempDir
  Path dir;

  /** A case model in folder with the summary of a run of two occupants. */
  private void runCase(String folder, String name, double t1, double t2) throws Exception {
    Path caseDir = Files.createDirectories(dir.resolve(folder));
    Files.writeString(caseDir.resolve(name + ".pth"), "");
    Path results = Files.createDirectories(caseDir.resolve(name));
    // Each occupant's distance is twice its time, so the distance outputs can be told apart from
    // the time outputs: times 10 and 20 give distances 20 and 40.
    SummaryWriter.write(results, name, List.of(new OccResult("Go", "Slow", t1, 2 * t1), new OccResult("Go", "Fast", t2, 2 * t2)));
  }

  @Test
  void summarizesCompletionTimesAndDistancesOverAllCases() throws Exception {
    runCase("S1", "m_1", 10, 20);
    runCase("S1", "m_2", 12, 16);
    runCase("S2", "m_10", 8, 8);
    // With two folders, the assertions below expect the outputs in dir, the folders' parent, with
    // each id prefixed by its folder.
    ProcessResults.main(new String[] { dir.resolve("S1").toString(), dir.resolve("S2").toString() });

    List<String> times = Files.readAllLines(dir.resolve("Completion Times (All Occupants).csv"));
    assertEquals("id;min;max;avg-stddev;avg+stddev;avg;stddev", times.get(0));
    // For m_1, times 10 and 20 give mean 15 and deviation 5, so the band runs from 10 to 20.
    assertEquals("S1" + File.separator + "m_1.pth;10.00;20.00;10.00;20.00;15.00;5.00", times.get(1));
    // Row 3 is S2's m_10 (8 and 8, deviation 0). The ALL row then averages 15, 14 and 8 to 12.33
    // and takes sqrt((25 + 4 + 0) / 3) = 3.11 as its deviation.
    assertEquals("S1" + File.separator + "m_2.pth;12.00;16.00;12.00;16.00;14.00;2.00", times.get(2));
    // The mean of the means, and the root mean square of the deviations.
    assertEquals("ALL;8.00;20.00;9.22;15.44;12.33;3.11", times.get(4));
    // The chart label uses / whatever the platform separator is, and 40 and 20 are twice m_1's
    // times, in the same order as the times chart row checked in the escaping test.
    assertTrue(Files.readString(dir.resolve("Travel Distance (All Occupants).html")).contains("['S1/m_1.pth', 40.00, 20.00, 40.00, 20.00],"));

    List<String> byProfile = Files.readAllLines(dir.resolve("Completion Times by Profile.csv"));
    // Each case has one Fast and one Slow occupant, so every per-profile row has deviation 0. Fast
    // takes rows 1 to 4 and Slow rows 5 to 8.
    assertEquals("Fast: S1" + File.separator + "m_1.pth;20.00;20.00;20.00;20.00;20.00;0.00", byProfile.get(1));
    // The mean of 20, 16 and 8 is 14.67, and the RMS of zero deviations is 0, so the band shrinks
    // to the mean although min and max are 8 and 20.
    assertEquals("Fast: ALL;8.00;20.00;14.67;14.67;14.67;0.00", byProfile.get(4));
    assertEquals("Slow: ALL;8.00;12.00;10.00;10.00;10.00;0.00", byProfile.get(8));
    // The remaining breakdowns are only checked to exist as both CSV and HTML.
    for (String f : new String[] { "Completion Times by Behavior", "Movement Distance by Behavior", "Movement Distance by Profile" }) {
      assertTrue(Files.exists(dir.resolve(f + ".csv")) && Files.exists(dir.resolve(f + ".html")), f);
    }
    assertTrue(Files.readString(dir.resolve("Movement Distance by Profile.html")).contains("Distance (m)"));
  }

  @Test
  void skipsACaseWithoutSummaryAndReadsTheRest() throws Exception {
    runCase("S1", "m_1", 10, 20);
    runCase("S1", "m_2", 12, 16);
    runCase("S1", "m_3", 8, 8);
    // Deleting only m_2's summary leaves its .pth and results folder in place, so the case is
    // still found but must be skipped.
    Files.delete(dir.resolve("S1/m_2/m_2_summary.txt"));
    // With a single folder, the outputs are expected inside that folder, with ids that carry no
    // folder prefix.
    ProcessResults.main(new String[] { dir.resolve("S1").toString() });
    List<String> times = Files.readAllLines(dir.resolve("S1/Completion Times (All Occupants).csv"));
    // Only m_1 and m_3 count here: the mean is (15 + 8) / 2 = 11.5 and the RMS is sqrt((25 + 0) /
    // 2) = 3.54, which gives a band from 7.96 to 15.04.
    assertEquals(List.of("m_1.pth;10.00;20.00;10.00;20.00;15.00;5.00", "m_3.pth;8.00;8.00;8.00;8.00;8.00;0.00",
        "ALL;8.00;20.00;7.96;15.04;11.50;3.54"), times.subList(1, 4));
    assertTrue(Files.readString(dir.resolve("S1/Completion Times by Profile.csv")).contains("Fast: m_3.pth;8.00"));
  }

  @Test
  void escapesBackslashesAndApostrophesInChartLabels() throws Exception {
    // A backslash in the folder name and an apostrophe in the model name must both be escaped
    // inside the chart data's single-quoted strings.
    runCase("S\\1", "bob's_1", 10, 20);
    runCase("S2", "m_2", 12, 16);
    ProcessResults.main(new String[] { dir.resolve("S\\1").toString(), dir.resolve("S2").toString() });
    String html = Files.readString(dir.resolve("Completion Times (All Occupants).html"));
    // In the file text, each backslash is doubled and the apostrophe is preceded by a backslash.
    // The values are bob's_1 times, 20 and 10, given twice.
    assertTrue(html.contains("['S\\\\1/bob\\'s_1.pth', 20.00, 10.00, 20.00, 10.00],"), html);
  }

  @Test
  void reportsAnArgumentThatIsNoFolder() throws Exception {
    runCase("S1", "m_1", 10, 20);
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream old = System.err;
    // main reports errors on System.err, so the stream is captured here and restored in finally
    // even if main throws.
    System.setErr(new PrintStream(err));
    try {
      ProcessResults.main(new String[] { dir.resolve("S1").toString(), dir.resolve("S1/m_1.pth").toString() });
    } finally {
      System.setErr(old);
    }
    assertTrue(err.toString().contains("m_1.pth is not a directory."), err.toString());
    // One bad argument stops the whole run: even the valid S1 yields no output file.
    assertFalse(Files.exists(dir.resolve("Completion Times (All Occupants).csv")));
  }
}
