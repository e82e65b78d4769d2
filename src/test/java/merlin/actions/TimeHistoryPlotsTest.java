package merlin.actions;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static merlin.GuiTests.clickLater;
import static merlin.GuiTests.closeWindows;
import static merlin.GuiTests.dialog;
import static merlin.GuiTests.edt;
import static merlin.GuiTests.find;
import static merlin.GuiTests.fire;
import static merlin.GuiTests.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import inferno.sim.Engine;

import merlin.GuiTests;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.Plot2dDlg;

/** Results > View Door Flow Rates, View Room Usage and View Measurement Regions after a run, as a user opens them. */
@Timeout(60)
class TimeHistoryPlotsTest {
  @TempDir
  File dir;

  @BeforeEach
  void fast() throws Exception {
    GuiTests.app().getPrefs().setProperty(Engine.PREF_SPEEDUP, "1000");
  }

  @AfterEach
  void close() throws Exception {
    closeWindows();
  }

  /** Opens the model (RunInfernoTest's, with the scenario "All slow" when slow) and runs all its scenarios. */
  private void run(boolean slow) throws Exception {
    GuiTests.load(RunInfernoTest.model(1, slow), dir);
    fire(RunInferno.UI_HOOK_RUN);
    if (slow) {
      clickLater(dialog("Run Scenarios"), "OK");
    }
    RunInfernoTest.finished();
    closeWindows();
  }

  /** The plot's title and the columns in its legend. */
  private static List<String> shown(Plot2dDlg plot) throws Exception {
    return onEdt(() -> {
      List<String> seen = new ArrayList<>(List.of(plot.getTitle()));
      JList<?> legend = find(plot, JList.class).get(0);
      for (int i = 0; i < legend.getModel().getSize(); i++) {
        seen.add(legend.getModel().getElementAt(i).toString());
      }
      return seen;
    });
  }

  /** What the plot that opens shows; it is closed then. */
  private static List<String> plot() throws Exception {
    List<String> seen = shown(GuiTests.waitFor(Plot2dDlg.class));
    closeWindows();
    return seen;
  }

  @Test
  void roomUsagePlotsThePickedScenario() throws Exception {
    run(true);
    fire(TimeHistoryPlots.UI_HOOK_ROOM_USAGE);
    JDialog pick = dialog("Select Scenario");
    edt(() -> find(pick, JComboBox.class).get(0).setSelectedIndex(1));
    clickLater(pick, "OK");
    assertEquals(List.of("Room Usage: " + new File(dir, "t/All slow/t_rooms.csv"), "A", "B"), plot());

    fire(TimeHistoryPlots.UI_HOOK_ROOM_USAGE);
    clickLater(dialog("Select Scenario"), "Cancel");
    assertEquals(List.of("Room Usage"), plot());
  }

  @Test
  void doorFlowRatesOfTheOnlyScenarioOrThoseBesideTheModel() throws Exception {
    run(false);
    List<String> doors = List.of("Door (pers/s)", "Exit (pers/s)");
    fire(TimeHistoryPlots.UI_HOOK_DOOR_FLOW);
    assertEquals(List.of("Door Flow Rates: " + new File(dir, "t/t_doors.csv"), doors.get(0), doors.get(1)), plot());

    // Results beside the model file, where older versions wrote them, are offered when the output folder has none.
    Files.move(dir.toPath().resolve("t/t_doors.csv"), dir.toPath().resolve("t_doors.csv"));
    fire(TimeHistoryPlots.UI_HOOK_DOOR_FLOW);
    clickLater(dialog("Current Results Not Found"), "Yes");
    assertEquals(List.of("Door Flow Rates: " + new File(dir, "t_doors.csv"), doors.get(0), doors.get(1)), plot());
    fire(TimeHistoryPlots.UI_HOOK_DOOR_FLOW);
    clickLater(dialog("Current Results Not Found"), "No");
    assertEquals(List.of("Door Flow Rates"), plot());
  }

  @Test
  void measurementRegionsOfAnUnsavedModelOpenEmpty() throws Exception {
    MerlinData md = MerlinApp.getAppData();
    edt(() -> md.loadFrom(new MerlinData(true)));
    fire(TimeHistoryPlots.UI_HOOK_MEASUREMENT_REGIONS_RATES);
    assertEquals(List.of("Measurement Regions"), plot());

    run(false);
    fire(TimeHistoryPlots.UI_HOOK_MEASUREMENT_REGIONS_RATES);
    assertEquals(List.of("Measurement Regions: " + new File(dir, "t/t_measurement-regions.csv")), plot());
  }

  /**
   * A time-history file is read in UTF-8, or in the platform's encoding when its results file is
   * older than version V01; the plot reads each file in the encoding its function gives.
   */
  @Test
  void theResultsFileSaysHowTimeHistoriesAreEncoded() throws Exception {
    MerlinData md = GuiTests.load(RunInfernoTest.model(1, false), dir);
    Path out = Files.createDirectories(dir.toPath().resolve("t"));
    byte[] csv = "Time (s),Küche\n0.00,1\n".getBytes(ISO_8859_1);
    Files.write(out.resolve("t_rooms.csv"), csv);
    for (String pfr : new String[] { "version=V01\n", "name=t\n" }) {
      Files.writeString(out.resolve("t.pfr"), pfr);
      Charset cs = pfr.startsWith("version") ? UTF_8 : Charset.defaultCharset();
      fire(TimeHistoryPlots.UI_HOOK_ROOM_USAGE);
      assertEquals(new String(csv, cs).split("[,\n]")[1], plot().get(1));
    }

    Plot2dDlg plot = onEdt(() -> new Plot2dDlg(f -> Optional.of(ISO_8859_1)));
    edt(() -> plot.open(MerlinApp.getApp(), md, out.resolve("t_rooms.csv").toFile()));
    assertEquals("Küche", shown(plot).get(1));
    edt(plot::dispose);
  }
}
