/*
 * Runs the Run, Debug and Resume simulation hooks end to end on a two-room model built in code. It
 * then checks the dialogs shown and the files written under the temporary folder. The model helper
 * builds the geometry, and time predicts completion times from straight-line distances. The
 * finished helper waits for the run dialog to offer Close and returns its log, and minMax reads
 * figures from the summary file. Before each test the engine speedup preference is set to 1000,
 * and after each test every window is closed.
 */
package merlin.actions;

import static merlin.GuiTests.clickLater;
import static merlin.GuiTests.dialog;
import static merlin.GuiTests.edt;
import static merlin.GuiTests.find;
import static merlin.GuiTests.fire;
import static merlin.GuiTests.onEdt;
import static merlin.GuiTests.press;
import static merlin.GuiTests.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import inferno.sim.Engine;
import inferno.sim.output.SummaryWriter.Headers;

import merlin.GuiTests;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.gui.RunSimDlg;

import montecarlo.CreateCases;
import montecarlo.ProcessResults;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

/** Simulation > Run, Debug and Resume Simulation, as a user runs them on a small model. */
@Timeout(60)
class RunInfernoTest {
  /**
   * These are the two start points and the midpoints of the door segment and the exit segment.
   */
  private static final Point3d IN_A = new Point3d(2, 2, 0), IN_B = new Point3d(14, 2, 0);
  private static final Point3d DOOR = new Point3d(10, 3.5, 0), EXIT = new Point3d(16, 5.5, 0);
  /**
   * FROM_A = sqrt(8² + 1.5²) + sqrt(6² + 2²) ≈ 8.139 + 6.325 = 14.464 m, and FROM_B = sqrt(2² +
   * 3.5²) ≈ 4.031 m.
   */
  private static final double FROM_A = IN_A.distance(DOOR) + DOOR.distance(EXIT), FROM_B = IN_B.distance(EXIT);

  @TempDir
  File dir;

  @BeforeEach
  void fast() throws Exception {
    // A high speedup keeps each run short in wall-clock time. The pause test lowers it to 20 so
    // that it can catch the run in progress.
    GuiTests.app().getPrefs().setProperty(Engine.PREF_SPEEDUP, "1000");
  }

  @AfterEach
  void closeWindows() throws Exception {
    GuiTests.closeWindows();
  }

  /**
   * Room A (10x8 m) with a door to room B (6x8 m), which has the exit; an occupant in each room
   * walking at speed with the behavior "Leave" (any exit); with slow, a scenario "All slow" in
   * which they walk at half the speed.
   */
  static MerlinData model(double speed, boolean slow) {
    MerlinData md = new MerlinData(false);
    FloorComposite floor = new FloorComposite("Floor");
    md.floors.add(floor);
    EgressRoom a = new EgressRoom("A", rect(0, 10), 0), b = new EgressRoom("B", rect(10, 16), 0);
    floor.add(a);
    floor.add(b);
    floor.add(new EgressDoor("Door", false, a, b, new Point3d[] { new Point3d(10, 3, 0), new Point3d(10, 4, 0) }));
    // The Exit door has no second room, which makes it the model's way out of room B.
    floor.add(new EgressDoor("Exit", false, b, null, new Point3d[] { new Point3d(16, 5, 0), new Point3d(16, 6, 0) }));
    Behavior leave = new Behavior("Leave");
    leave.add(new GotoExits("Any exit"));
    md.behaviors.add(leave);
    // Slower walks at half of Walker's speed and is used only by the "All slow" scenario.
    OccProfile walker = profile(md, "Walker", speed), slower = profile(md, "Slower", speed / 2);
    Scenario allSlow = new Scenario("All slow", false);
    // Without this scenario the model has only its default scenario, whose outputs the tests read
    // from out(null).
    if (slow) {
      md.scenarios.add(allSlow);
    }
    for (EgressAgent occ : List.of(new EgressAgent("In A", walker, new OccLocation(a, IN_A)), new EgressAgent("In B", walker, new OccLocation(b, IN_B)))) {
      occ.set(EgressAgent.PROP_BEHAVIOR, leave);
      md.agents.add(occ);
      // In "All slow" the parent profile of each occupant is switched to Slower.
      allSlow.setCustomVal(occ, EgressAgent.PARENT_PROFILE, slower);
    }
    return md;
  }

  private static OccProfile profile(MerlinData md, String name, double speed) {
    OccProfile p = new OccProfile(name);
    p.set(OccProfile.PROP_MAXVEL, new ConstantCurve(new UnitDouble(speed, SI.METERS_PER_SECOND)));
    md.profiles.add(p);
    return p;
  }

  /**
   * This is an 8 m deep rectangle from x0 to x1, listed counter-clockwise from the origin corner.
   */
  private static Point3d[] rect(double x0, double x1) {
    return new Point3d[] { new Point3d(x0, 0, 0), new Point3d(x1, 0, 0), new Point3d(x1, 8, 0), new Point3d(x0, 8, 0) };
  }

  /** The time at the end of the step in which a walk of len at speed ends. */
  private static double time(double len, double speed) {
    // The step count is rounded up over 0.025 s steps, and 1e-6 is subtracted so that an exact
    // multiple is not pushed up one step by rounding error. For example, FROM_B at 1 m/s gives
    // 4.031/0.025 = 161.2, so 162 steps and 4.05 s. FROM_A gives 578.6, so 579 steps and 14.475 s.
    return Math.ceil(len / (speed * 0.025) - 1e-6) * 0.025;
  }

  /** Waits for the showing run dialog to end its run, and returns its log. */
  static String finished() throws Exception {
    RunSimDlg dlg = GuiTests.waitFor(RunSimDlg.class);
    // The Close button only appears once the run has ended.
    until(() -> find(dlg, JButton.class).stream().anyMatch(b -> b.getText().equals("Close")), "the run's end");
    return onEdt(() -> find(dlg, JTextArea.class).get(0).getText());
  }

  /** Min and max of the figure in the summary. */
  private static double[] minMax(Path summary, Headers figure) throws Exception {
    List<String> lines = Files.readAllLines(summary);
    int i = lines.indexOf(figure.toString());
    // The two lines after the figure's heading hold its min and its max, each value being the
    // second whitespace-separated field.
    return new double[] { Double.parseDouble(lines.get(i + 1).trim().split("\\s+")[1]), Double.parseDouble(lines.get(i + 2).trim().split("\\s+")[1]) };
  }

  private Path out(String scenario) {
    // A model with a single scenario writes straight into t. Otherwise each scenario gets a
    // subfolder named after it.
    return dir.toPath().resolve(scenario == null ? "t" : "t/" + scenario);
  }

  @Test
  void runsTheChosenScenariosAndShowsTheirResults() throws Exception {
    GuiTests.load(model(1, true), dir);
    fire(RunInferno.UI_HOOK_RUN);
    // Confirming the chooser as it stands runs both scenarios.
    clickLater(dialog("Run Scenarios"), "OK");
    assertTrue(finished().contains("All simulations finished."));

    for (String s : new String[] { "Default", "All slow" }) {
      for (String f : new String[] { "t.pfr", "t_summary.txt", "t_rooms.csv", "t_doors.csv", "t_measurement-regions.csv", "t_input.txt" }) {
        assertTrue(Files.exists(out(s).resolve(f)), s + "/" + f);
      }
    }
    // The nearer occupant is out first, the farther later, and both later at half the speed.
    double[] times = minMax(out("Default").resolve("t_summary.txt"), Headers.COMPLETION_TIMES_ALL_OCCS);
    // The tolerance is smaller than one 0.025 s step, so a prediction that is off by a single step
    // fails.
    assertEquals(time(FROM_B, 1), times[0], 0.006);
    assertEquals(time(FROM_A, 1), times[1], 0.006);
    assertEquals(time(FROM_A, 0.5), minMax(out("All slow").resolve("t_summary.txt"), Headers.COMPLETION_TIMES_ALL_OCCS)[1], 0.006);
    // The travel distance does not depend on speed, so the slow run's longest walk is still
    // FROM_A.
    assertEquals(FROM_A, minMax(out("All slow").resolve("t_summary.txt"), Headers.TRAVEL_DISTANCE_ALL_OCCS)[1], 0.006);
    List<String> rooms = Files.readAllLines(out("Default").resolve("t_rooms.csv"));
    // Rows come once a second. The A occupant needs over 8 s to reach the door, so both rooms
    // still hold one person at 0 s and at 1 s.
    assertEquals(List.of("Time (s),A,B", "0.00,1,1", "1.00,1,1"), rooms.subList(0, 3));
    assertTrue(rooms.get(rooms.size() - 1).endsWith(",0,0"));
    assertEquals("Time (s),Door (pers/s),Exit (pers/s)", Files.readAllLines(out("Default").resolve("t_doors.csv")).get(0));

    // The click is queued because Results... opens a modal Select Scenario dialog, which would
    // otherwise block this thread.
    EventQueue.invokeLater(button(GuiTests.waitFor(RunSimDlg.class), "Results...")::doClick);
    clickLater(dialog("Select Scenario"), "OK");
    until(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JFrame f && f.isShowing() && f.getTitle().startsWith("Results")
        && find(f, JTextArea.class).get(0).getText().contains("Completion Times (All Occupants)")), "the results viewer");
  }

  @Test
  void theScenarioChoiceIsRememberedWithTheModel() throws Exception {
    MerlinData md = GuiTests.load(model(1, true), dir);
    fire(RunInferno.UI_HOOK_RUN);
    JDialog chooser = dialog("Run Scenarios");
    // This unticks row 1, "All slow", in the first column of the chooser.
    edt(() -> find(chooser, JTable.class).get(0).setValueAt(false, 1, 0));
    clickLater(chooser, "OK");
    finished();
    assertFalse(Files.exists(out("All slow")));
    closeWindows();
    edt(() -> assertTrue(Save.saveToFile(MerlinApp.getApp(), md, false)));
    // The model is saved and read back, so the remembered ticks must survive the file.
    edt(() -> MerlinApp.readModel(md, new File(md.filename)));
    edt(() -> md.scenarios.add(new Scenario("Third", false)));

    fire(RunInferno.UI_HOOK_RUN);
    JTable rows = find(dialog("Run Scenarios"), JTable.class).get(0);
    // The scenario left unticked stays unticked after reloading, and the newly added Third starts
    // ticked.
    assertEquals(List.of(true, false, true), onEdt(() -> List.of(rows.getValueAt(0, 0), rows.getValueAt(1, 0), rows.getValueAt(2, 0))));
    clickLater(dialog("Run Scenarios"), "Cancel");
    // No scenarios: nothing to prepare.
    assertEquals(List.of(), assertTimeoutPreemptively(Duration.ofSeconds(10), () -> RunInferno.prepareEngines(MerlinApp.getApp(), md, List.of(), null, false)));
  }

  @Test
  void debugRunLogsEachRouteAndExit() throws Exception {
    GuiTests.load(model(1, false), dir);
    fire(RunInferno.UI_HOOK_DEBUG);
    String log = finished();
    // The route is logged with its length to two decimals; for the A occupant that is "14.46 m".
    assertTrue(log.contains("route Door, Exit, " + String.format("%.2f m", FROM_A)), log);
    assertTrue(log.contains("In B left by Exit"), log);
    assertTrue(Files.exists(out(null).resolve("t_summary.txt")));
  }

  /** An occupant walks at its own speed where it has one (the occupant editor), else at its profile's (Model > Profiles). */
  @Test
  void eachOccupantWalksAtItsOwnOrItsProfilesSpeed() throws Exception {
    MerlinData md = GuiTests.load(model(1, false), dir);
    edt(() -> {
      // The speed is set on the occupant's own profile, so it overrides the parent's speed for In
      // A alone.
      md.agents.flatten(EgressAgent.class).get(0).getProfile().set(OccProfile.PROP_MAXVEL, new ConstantCurve(new UnitDouble(2, SI.METERS_PER_SECOND)));
      md.profiles.flatten(OccProfile.class).get(0).set(OccProfile.PROP_MAXVEL, new ConstantCurve(new UnitDouble(0.5, SI.METERS_PER_SECOND)));
    });
    fire(RunInferno.UI_HOOK_RUN);
    finished();
    double[] times = minMax(out(null).resolve("t_summary.txt"), Headers.COMPLETION_TIMES_ALL_OCCS);
    // In A at 2 m/s takes 290 steps, which is 7.25 s. In B at 0.5 m/s takes 323 steps, which is
    // 8.075 s. So In A is now out first.
    assertEquals(time(FROM_A, 2), times[0], 0.006);
    assertEquals(time(FROM_B, 0.5), times[1], 0.006);
  }

  @Test
  void pauseResumeAndStop() throws Exception {
    GuiTests.app().getPrefs().setProperty(Engine.PREF_SPEEDUP, "20");
    // At 0.1 m/s the A occupant needs about 145 s of simulated time, about 7 s of wall-clock time
    // at speedup 20, which leaves time to pause.
    GuiTests.load(model(0.1, false), dir);
    fire(RunInferno.UI_HOOK_RUN);
    RunSimDlg dlg = GuiTests.waitFor(RunSimDlg.class);
    JButton pause = button(dlg, "Pause"), resume = button(dlg, "Resume");
    until(pause::isEnabled, "the run");
    press(dlg, "Pause");
    until(resume::isEnabled, "the pause");
    String time = onEdt(() -> find(dlg, JLabel.class).stream().filter(l -> l.getText().endsWith(" s")).findFirst().get().getText());
    // The clock label must stay the same across the wait while paused.
    Thread.sleep(300);
    assertEquals(time, onEdt(() -> find(dlg, JLabel.class).stream().filter(l -> l.getText().endsWith(" s")).findFirst().get().getText()));
    press(dlg, "Resume");
    until(pause::isEnabled, "the run to go on");
    press(dlg, "Stop");
    finished();
    // Stopping writes a results file marked as not completed.
    assertTrue(Files.readAllLines(out(null).resolve("t.pfr")).contains("completed=false"));
    assertTrue(Files.exists(out(null).resolve("t_snapshots.ser")), "stopping leaves a snapshot");
  }

  private static JButton button(RunSimDlg dlg, String text) throws Exception {
    return onEdt(() -> find(dlg, JButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get());
  }

  @Test
  void resumeGoesOnFromTheSnapshotChosen() throws Exception {
    MerlinData md = GuiTests.load(model(1, true), dir);
    // Before any run with snapshots, Resume only reports that there are none.
    fire(ResumeInferno.UI_HOOK);
    clickLater(dialog("No Snapshots"), "OK");

    md.simParams.set(SimParams.DT_SNAPSHOT, new UnitDouble(5, SI.SECOND));
    fire(RunInferno.UI_HOOK_RUN);
    clickLater(dialog("Run Scenarios"), "OK");
    finished();
    closeWindows();
    // Snapshots at 5 and 10 s of Default, then at 5 to 25 s of All slow.
    for (int pick : new int[] { 1, 0 }) {
      // The summary is deleted first, so the check afterwards proves that the resumed run wrote it
      // again.
      Files.delete(out("Default").resolve("t_summary.txt"));
      fire(ResumeInferno.UI_HOOK);
      JDialog choose = dialog("Choose Snapshot");
      JList<?> list = find(choose, JList.class).get(0);
      assertEquals(7, onEdt(() -> list.getModel().getSize()));
      edt(() -> list.setSelectedIndex(pick));
      clickLater(choose, "OK");
      if (pick == 0) {
        // Only the pick at index 0 is followed by a Resume Snapshot? question.
        clickLater(dialog("Resume Snapshot?"), "Yes");
      }
      assertTrue(finished().contains("All simulations finished."));
      closeWindows();
      // Resuming from a snapshot must end at the same time as the full run.
      assertEquals(time(FROM_A, 1), minMax(out("Default").resolve("t_summary.txt"), Headers.COMPLETION_TIMES_ALL_OCCS)[1], 0.006);
    }
  }

  /** Runs the one-scenario model with snapshots every 5 s. */
  private MerlinData runWithSnapshots() throws Exception {
    MerlinData md = GuiTests.load(model(1, false), dir);
    // With snapshots every 5 s, the single Default run (about 14.5 s) saves two of them.
    md.simParams.set(SimParams.DT_SNAPSHOT, new UnitDouble(5, SI.SECOND));
    fire(RunInferno.UI_HOOK_RUN);
    finished();
    closeWindows();
    return md;
  }

  /** The model and its snapshots, copied elsewhere under another name, resume into the copy's folder and names. */
  @Test
  void aResumedCopyWritesIntoItsOwnFolder() throws Exception {
    MerlinData md = runWithSnapshots();
    Path u = Files.createDirectories(dir.toPath().resolve("copy/u"));
    // The snapshot file is renamed with the copy's base name u, because output for copy/u.pth goes
    // into copy/u with the prefix u.
    Files.move(out(null).resolve("t_snapshots.ser"), u.resolve("u_snapshots.ser"));
    Files.delete(out(null).resolve("t_summary.txt"));
    merlin.io.MerlinIO.writeModel(u + ".pth", md);
    edt(() -> MerlinApp.readModel(md, new File(u + ".pth")));
    fire(ResumeInferno.UI_HOOK);
    JDialog choose = dialog("Choose Snapshot");
    edt(() -> find(choose, JList.class).get(0).setSelectedIndex(0));
    clickLater(choose, "OK");
    clickLater(dialog("Resume Snapshot?"), "Yes");
    assertTrue(finished().contains("All simulations finished."));
    assertEquals(time(FROM_A, 1), minMax(u.resolve("u_summary.txt"), Headers.COMPLETION_TIMES_ALL_OCCS)[1], 0.006);
    // The snapshot file still holds two states after the resumed run.
    assertEquals(2, inferno.sim.Snapshots.read(u.resolve("u_snapshots.ser").toFile()).states.size());
    // Nothing may be written back into the original model's folder.
    assertFalse(Files.exists(out(null).resolve("t_summary.txt")) || Files.exists(out(null).resolve("t_snapshots.ser")));
  }

  @Test
  void aNewRunLeavesNoEarlierRunsSnapshots() throws Exception {
    MerlinData md = runWithSnapshots();
    // Snapshots are switched off, so the rerun writes none.
    md.simParams.set(SimParams.DT_SNAPSHOT, new UnitDouble(0, SI.SECOND));
    // Declining the overwrite cancels the run and takes the run dialog's log handler away.
    int handlers = Logger.getLogger("").getHandlers().length;
    fire(RunInferno.UI_HOOK_RUN);
    clickLater(dialog("Overwrite Files?"), "No");
    until(() -> Logger.getLogger("").getHandlers().length == handlers, "the log handler's removal");
    fire(RunInferno.UI_HOOK_RUN);
    clickLater(dialog("Overwrite Files?"), "Yes");
    finished();
    closeWindows();
    fire(ResumeInferno.UI_HOOK);
    // The rerun must have removed the old snapshot file, so Resume finds nothing.
    clickLater(dialog("No Snapshots"), "OK");
  }

  @Test
  void aModelWithAllExitsDisabledIsRefused() throws Exception {
    MerlinData md = model(1, false);
    // Only the exit is disabled, and the door between the rooms stays enabled.
    md.floors.flatten(EgressDoor.class, d -> d.getName().equals("Exit")).get(0).set(AEgressComp.PROP_ENABLED, false);
    GuiTests.load(md, dir);
    fire(RunInferno.UI_HOOK_RUN);
    JDialog errors = dialog("Model Errors");
    assertEquals("Simulation requires at least one exit door.", onEdt(() -> find(errors, JTable.class).get(0).getValueAt(0, 1)));
    // Before investigating, Investigate is the only visible button, so no run can be started from
    // this dialog.
    assertEquals(List.of("Investigate"), onEdt(() -> visibleButtons(errors)));
    clickLater(errors, "Investigate");
    until(() -> visibleButtons(errors).equals(List.of("Show Selected Objects", "Close")), "the investigation");
    // No results file and no run dialog show that the simulation never started.
    assertFalse(Files.exists(out(null).resolve("t.pfr")));
    assertFalse(onEdt(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof RunSimDlg && w.isShowing())));
  }

  private static List<String> visibleButtons(JDialog d) {
    // Buttons that are hidden or have no text are left out, so the list shows only the actions
    // offered.
    return find(d, JButton.class).stream().filter(b -> b.isVisible() && !b.getText().isEmpty()).map(JButton::getText).toList();
  }

  @Test
  void aWarningCanBeIgnoredOrInvestigated() throws Exception {
    MerlinData model = model(1, false);
    // This room has no doors, so an occupant placed in it cannot reach any exit.
    EgressRoom closed = new EgressRoom("Closed", new Point3d[] { new Point3d(30, 0, 0), new Point3d(34, 0, 0), new Point3d(34, 4, 0), new Point3d(30, 4, 0) }, 0);
    model.floors.flatten(FloorComposite.class).get(0).add(closed);
    EgressAgent stuck = new EgressAgent("Stuck", model.profiles.flatten(OccProfile.class).get(0), new OccLocation(closed, new Point3d(32, 2, 0)));
    stuck.set(EgressAgent.PROP_BEHAVIOR, model.behaviors.flatten(Behavior.class).get(0));
    model.agents.add(stuck);
    MerlinData md = GuiTests.load(model, dir);

    fire(RunInferno.UI_HOOK_RUN);
    clickLater(dialog("Model Warnings"), "Ignore");
    assertTrue(finished().contains("Stuck cannot reach an exit and stays inside."));
    // The stuck occupant walks nowhere, so the longest travel distance is still FROM_A.
    assertEquals(FROM_A, minMax(out(null).resolve("t_summary.txt"), Headers.TRAVEL_DISTANCE_ALL_OCCS)[1], 0.006);
    closeWindows();

    fire(RunInferno.UI_HOOK_RUN);
    // The second run must first agree to overwrite the files of the first run.
    clickLater(dialog("Overwrite Files?"), "Yes");
    JDialog warnings = dialog("Model Warnings");
    clickLater(warnings, "Investigate");
    // Investigating during the warnings asks to cancel the run, and answering Yes cancels it.
    clickLater(dialog("Cancel Simulation?"), "Yes");
    until(() -> visibleButtons(warnings).contains("Show Selected Objects"), "the investigation");
    edt(() -> find(warnings, JTable.class).get(0).setRowSelectionInterval(0, 0));
    // Stuck was added third, so it is occupant index 2. Selecting the warning row selects it in
    // the model.
    assertEquals(List.of(md.agents.flatten(EgressAgent.class).get(2)), md.selection.getSelected(Object.class));
  }

  @Test
  void outputFoldersFollowTheModelFile() throws Exception {
    ScenarioUtil.ScenarioOutputDir one = ScenarioUtil.getOutputDir(new File(dir, "m.pth").getPath(), "Default", 1);
    // With 1 as the last argument, the output goes straight into a folder named after the model
    // file, using the same base name.
    assertEquals(dir.toPath().resolve("m"), one.outputDirPath);
    assertEquals("m", one.baseName);
    assertEquals(dir.toPath().resolve("m/m.pfr"), one.getResultsFilePath());
    ScenarioUtil.ScenarioOutputDir two = ScenarioUtil.getOutputDir(new File(dir, "m.pth").getPath(), "Fire: east", 2);
    // With 2, each scenario gets a subfolder, and the colon in the scenario name becomes an
    // underscore.
    assertEquals(dir.toPath().resolve("m/Fire_ east/m_snapshots.ser"), two.getSnapshotFilePath());
  }

  @Test
  void processResultsReadsMontecarloCasesRunThisWay() throws Exception {
    File pth = new File(dir, "m.pth");
    merlin.io.MerlinIO.writeModel(pth.getPath(), model(1, false));
    CreateCases cases = new CreateCases(pth, 2, List.of());
    // CreateCases writes two variations, m_1.pth and m_2.pth, under m_variations, and each one is
    // run through the UI in turn.
    cases.installFolderOverride = dir;
    cases.generate();
    MerlinData md = MerlinApp.getAppData();
    for (String c : new String[] { "m_1", "m_2" }) {
      edt(() -> MerlinApp.readModel(md, new File(dir, "m_variations/" + c + ".pth")));
      fire(RunInferno.UI_HOOK_RUN);
      finished();
      closeWindows();
    }
    ProcessResults.main(new String[] { new File(dir, "m_variations").getPath() });
    List<String> times = Files.readAllLines(dir.toPath().resolve("m_variations/Completion Times (All Occupants).csv"));
    // Each row holds the case file name and then six semicolon-separated values with two decimals.
    assertTrue(times.get(1).matches("m_1\\.pth(;\\d+\\.\\d\\d){6}"), times.get(1));
    assertTrue(times.get(2).matches("m_2\\.pth(;\\d+\\.\\d\\d){6}"), times.get(2));
  }
}
