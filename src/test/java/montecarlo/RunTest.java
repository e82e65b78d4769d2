/*
 * Runs montecarlo.Run in a child JVM on the model from TestModels.write and checks its exit code,
 * its output and the case files it writes. With a seed, each occupant must be placed anew in every
 * case, inside its room and apart from the others. Repeating the run with the same seed must give
 * the same bytes.
 */
package montecarlo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.data.egress.agents.EgressAgent;

/** The montecarlo command as a user runs it, in its own JVM since it ends with System.exit. */
class RunTest {
  @TempDir
  File dir;

  private String[] run(String... args) throws Exception {
    // The child uses the same java executable and class path as the test JVM.
    List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow(),
        "-cp", System.getProperty("java.class.path"), "montecarlo.Run"));
    cmd.addAll(List.of(args));
    // Error output is merged into the one stream, which is read to its end before waitFor so the
    // child cannot block on a full pipe.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    return new String[] { String.valueOf(p.waitFor()), out };
  }

  @Test
  void writesCasesWithNewPositionsAndRepeatsWithTheSameSeed() throws Exception {
    File pth = TestModels.write(dir);
    // This asks for 3 variations with seed 7. r[1] holds the child's output, which serves as the
    // failure message.
    String[] r = run(pth.getPath(), "3", "--install-folder", dir.getPath(), "--rseed", "7");
    assertEquals("0", r[0], r[1]);
    File out = new File(dir, "m_variations");
    for (String f : new String[] { "m_1.pth", "m_2.pth", "m_3.pth", "_run.bat", "_make_plots.bat" }) {
      assertTrue(new File(out, f).exists(), f);
    }
    // _run.bat names the install folder's testsim.bat with a backslash on any platform.
    assertTrue(Files.readString(new File(out, "_run.bat").toPath()).contains(dir.getPath() + "\\testsim.bat"));

    List<EgressAgent> first = TestModels.agents(new File(out, "m_1.pth"));
    List<EgressAgent> second = TestModels.agents(new File(out, "m_2.pth"));
    for (int i = 0; i < first.size(); i++) {
      assertNotEquals(first.get(i).getLocation().point(), second.get(i).getLocation().point());
      assertTrue(first.get(i).isValidOrient(null), "inside its room");
      for (int j = 0; j < i; j++) {
        // 0.4558 m is the shoulder width TestModels.write gives the Fast occupants, so no two
        // placed bodies overlap.
        assertTrue(first.get(i).getLocation().point().distance(first.get(j).getLocation().point()) >= 0.4558);
      }
    }

    // The second run with the same seed goes to m_variations1, leaving the first folder as it was,
    // and must write byte-identical models.
    assertEquals("0", run(pth.getPath(), "3", "--install-folder", dir.getPath(), "--rseed", "7")[0]);
    for (int i = 1; i <= 3; i++) {
      assertArrayEquals(Files.readAllBytes(new File(out, "m_" + i + ".pth").toPath()),
          Files.readAllBytes(new File(dir, "m_variations1/m_" + i + ".pth").toPath()));
    }
  }

  @Test
  void endsWithAnErrorOnBadInput() throws Exception {
    File pth = TestModels.write(dir);
    String[] r = run(pth.getPath(), "1", "--install-folder", dir.getPath(), "--profiles", "50/nobody");
    // Exit code 1 is for an unknown profile or a missing model, and 2 for an argument that does
    // not parse.
    assertEquals("1", r[0]);
    assertTrue(r[1].contains("Unknown profile: nobody"), r[1]);
    r = run(pth.getPath(), "x");
    assertEquals("2", r[0]);
    assertTrue(r[1].contains("'x' is not an int"), r[1]);
    r = run(new File(dir, "missing.pth").getPath(), "1");
    assertEquals("1", r[0]);
    assertTrue(r[1].contains("FileNotFoundException"), r[1]);
  }
}
