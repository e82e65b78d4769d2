/*
 * Drives the simulation parameters dialog the way a user would, on a test model that is loaded
 * fresh into a temporary folder before each test, and then checks the model's SimParams, the saved
 * file and undo. openDlg fires the action hook and waits for the dialog. type and text find a
 * field by the label just before it, and refusal presses OK and reads back the "Invalid Entry"
 * message. Dialog state is changed and read through edt and onEdt. Every test reads and writes the
 * shared md field, which open sets.
 */
package merlin.gui;

import static merlin.GuiTests.after;
import static merlin.GuiTests.click;
import static merlin.GuiTests.clickLater;
import static merlin.GuiTests.dialog;
import static merlin.GuiTests.edt;
import static merlin.GuiTests.find;
import static merlin.GuiTests.fire;
import static merlin.GuiTests.onEdt;
import static merlin.GuiTests.press;
import static merlin.GuiTests.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.GuiTests;
import merlin.MerlinApp;
import merlin.actions.EditSimParams;
import merlin.actions.Save;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.property.DisplayProp;
import merlin.data.scenario.Scenario;

import montecarlo.TestModels;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/** Model > Simulation Parameters, used as a user does on the test model. */
class EditSimParamsDlgTest {
  /**
   * JUnit gives each test its own folder, so the model file that Save writes in the first test
   * stays inside that test.
   */
  @TempDir
  File dir;
  MerlinData md;

  @BeforeEach
  void open() throws Exception {
    // Reloading before every test keeps one test's OK or undo from changing what the next one
    // starts with.
    md = GuiTests.loadTestModel(dir);
  }

  static EditSimParamsDlg openDlg() throws Exception {
    // The hook only starts the action, so waitFor is what makes sure the dialog exists before a
    // test touches it.
    fire(EditSimParams.UI_HOOK);
    return waitFor(EditSimParamsDlg.class);
  }

  static void type(Container root, String label, String text) throws Exception {
    // The cast requires the component after the label to be a text field; a read-only row would
    // fail here with a ClassCastException.
    JTextField f = (JTextField) after(root, label);
    edt(() -> f.setText(text));
  }

  static String text(Container root, String label) throws Exception {
    Component c = after(root, label);
    // Status rows such as "Data Source:" are labels and editable rows are text fields; any other
    // component type throws a ClassCastException.
    return onEdt(() -> c instanceof JLabel l ? l.getText() : ((JTextField) c).getText());
  }

  /** Presses OK and returns the message that refuses it. */
  static String refusal(JDialog dlg) throws Exception {
    // The message box is modal, so OK is clicked later and dialog() waits for the box to appear
    // instead of blocking on it.
    clickLater(dlg, "OK");
    JDialog msg = dialog("Invalid Entry");
    // getMessage returns an Object, and String.valueOf turns it into the text the tests compare.
    String text = onEdt(() -> String.valueOf(find(msg, JOptionPane.class).get(0).getMessage()));
    click(msg, "OK");
    // A refused OK must leave the parameters dialog open so the user can fix the value.
    assertTrue(dlg.isShowing());
    return text;
  }

  double seconds(DisplayProp<UnitDouble> prop) {
    // Reading in seconds makes "2 s" and a bare "30" comparable, since both end up as seconds.
    return md.simParams.get(prop).getValue(SI.SECOND);
  }

  static void undo() throws Exception {
    // Invokes the undo action directly with the main frame as source, the same as the menu item
    // would.
    edt(() -> Undo.UI_HOOK_UNDO.actionPerformed(new ActionEvent(MerlinApp.getApp().getMainFrame(), 0, "")));
  }

  /** Values changed in several tabs are in the model after OK, saved with it, and undone in one step; Cancel keeps the model. */
  @Test
  void okStoresTheValuesAsOneUndoStep() throws Exception {
    EditSimParamsDlg dlg = openDlg();
    // Scenario Setup... starts disabled here, where no scenario has been made active; the third
    // test activates a scenario and clicks it.
    assertFalse(find(dlg, JButton.class).stream().filter(b -> b.getText().equals("Scenario Setup...")).findFirst().orElseThrow().isEnabled());
    type(dlg, "Time Step:", "0.05");
    // A unit suffix is accepted, while "30" further down has none and is still stored as 30 s.
    type(dlg, "CSV Output Interval:", "2 s");
    JComboBox<?> mode = (JComboBox<?>) after(dlg, "Behavior Mode:");
    edt(() -> mode.setSelectedItem("SFPE"));
    // The restart file option is ticked before its interval is typed; after undo the snapshot
    // interval is back at 0.
    press(dlg, "Save Restart Files");
    type(dlg, "Restart File Interval:", "30");
    click(dlg, "OK");
    assertEquals(0.05, seconds(SimParams.DT_SIM), 1e-9);
    assertEquals(2, seconds(SimParams.DT_CSV), 1e-9);
    assertEquals(30, seconds(SimParams.DT_SNAPSHOT), 1e-9);
    // SFPE mode has door queues and no collision handling.
    assertEquals(List.of(false, true, false), List.of(md.simParams.get(SimParams.REACTIVE_STEERING), md.simParams.get(SimParams.USE_DOOR_QUEUES),
        md.simParams.get(SimParams.HANDLE_COLLISIONS)));

    // The model is saved and then read back from disk on its own, so these checks cover the file
    // and not only the in-memory model.
    edt(() -> Save.saveToFile(MerlinApp.getApp(), md, false));
    SimParams saved = TestModels.read(new File(md.filename)).simParams;
    assertEquals(0.05, saved.get(SimParams.DT_SIM).getValue(SI.SECOND), 1e-9);
    assertFalse(saved.get(SimParams.REACTIVE_STEERING));

    // A single undo reverts the whole OK: the time step goes back to 0.025 s, the snapshot
    // interval to 0 and reactive steering to on.
    undo();
    assertEquals(0.025, seconds(SimParams.DT_SIM), 1e-9);
    assertEquals(0, seconds(SimParams.DT_SNAPSHOT));
    assertTrue(md.simParams.get(SimParams.REACTIVE_STEERING));

    // The dialog is opened again with the model's values, and Cancel must discard the typed 1.
    dlg = openDlg();
    type(dlg, "Time Step:", "1");
    click(dlg, "Cancel");
    assertEquals(0.025, seconds(SimParams.DT_SIM), 1e-9);
  }

  /** OK is refused, with the reason, while a field of any tab holds a value out of its range. */
  @Test
  void anOutOfRangeValueIsRefused() throws Exception {
    EditSimParamsDlg dlg = openDlg();
    type(dlg, "Time Step:", "-1");
    // The message quotes the typed text and the bound: a time step must be strictly greater than 0
    // s.
    assertEquals("\"-1\" is not a valid value: it must be greater than 0 s.", refusal(dlg));
    // Once the first bad value is fixed, OK gets as far as the next invalid field, which is on
    // another tab.
    type(dlg, "Time Step:", "0.05");
    type(dlg, "Min Flow Rate Factor:", "1.5");
    assertEquals("\"1.5\" is not a valid value: it must be at least 0 and at most 1.", refusal(dlg));
    // The refusal also switches the dialog to the tab that holds the bad field, here Behavior.
    assertEquals("Behavior", onEdt(() -> {
      JTabbedPane tabs = find(dlg, JTabbedPane.class).get(0);
      return tabs.getTitleAt(tabs.getSelectedIndex());
    }));
    click(dlg, "Cancel");
    assertEquals(0.025, seconds(SimParams.DT_SIM), 1e-9);
  }

  static void customize(EditSimParamsDlg dlg, String prop, boolean on) throws Exception {
    // ScenarioSetupDlg is modal, so its button is clicked later and the test waits for the dialog.
    clickLater(dlg, "Scenario Setup...");
    ScenarioSetupDlg setup = waitFor(ScenarioSetupDlg.class);
    // The checkbox is matched by its exact text, "Time Step" with no colon, unlike the field
    // labels.
    edt(() -> find(setup, JCheckBox.class).stream().filter(b -> prop.equals(b.getText())).findFirst().orElseThrow().setSelected(on));
    click(setup, "OK");
  }

  /**
   * A property customized in a non-default scenario is marked and keeps its value there only;
   * others still edit the model as every scenario sees it. Ending the customization takes the
   * default scenario's value again.
   */
  @Test
  void aPropertyCustomizedInAScenarioKeepsItsValueThere() throws Exception {
    // Takes the first non-default scenario of the test model; the finally block turns it off again
    // even if an assertion fails.
    Scenario allSlow = md.scenarios.flatten(Scenario.class, s -> !s.isDefault()).get(0);
    edt(() -> md.scenarios.setActive(allSlow));
    try {
      EditSimParamsDlg dlg = openDlg();
      customize(dlg, "Time Step", true);
      // Only Time Step is listed as customized after setup, so the CSV interval below still edits
      // the shared value.
      assertEquals(List.of(SimParams.DT_SIM), List.copyOf(dlg.getOverrides().overrides()));
      type(dlg, "Time Step:", "0.1");
      type(dlg, "CSV Output Interval:", "3");
      click(dlg, "OK");
      // 0.1 s belongs to the active scenario only: with the default active again the time step
      // reads 0.025 s, while the uncustomized CSV interval of 3 s is shared.
      assertEquals(0.1, seconds(SimParams.DT_SIM), 1e-9);
      edt(() -> md.scenarios.setActive(null));
      assertEquals(0.025, seconds(SimParams.DT_SIM), 1e-9);
      assertEquals(3, seconds(SimParams.DT_CSV), 1e-9);

      edt(() -> md.scenarios.setActive(allSlow));
      dlg = openDlg();
      customize(dlg, "Time Step", false);
      // Ending the customization makes the field show the default scenario's 0.025 s at once,
      // before OK.
      assertEquals("0.025 s", text(dlg, "Time Step:"));
      click(dlg, "OK");
      assertFalse(allSlow.isCustomized(md.simParams, SimParams.DT_SIM));
      // Undo brings back both the customization and its value of 0.1 s.
      undo();
      assertEquals(0.1, seconds(SimParams.DT_SIM), 1e-9);
    } finally {
      edt(() -> md.scenarios.setActive(null));
    }
  }

  static void waitDetected(Container dlg) throws Exception {
    // Polls every 50 ms for at most 200 rounds, about 10 s, while detection runs. On timeout it
    // returns quietly and the caller's assertions report the failure.
    for (int i = 0; i < 200 && text(dlg, "Data Source:").equals("Detecting..."); i++) {
      Thread.sleep(50);
    }
  }

  /**
   * The FDS tab shows what an .smv file holds; OK needs its XYZ section and every file that it
   * names, and stores the name relative to the model. A name stays while FDS data is off.
   */
  @Test
  void fdsDataShowsWhatTheSmvFileHoldsAndOkNeedsItsFiles() throws Exception {
    // FDS data stays off, and OK must keep the file name even so.
    edt(() -> md.simParams.set(SimParams.SMV_DATA_FILE_NAME, "old.smv"));
    click(openDlg(), "OK");
    assertEquals("old.smv", md.simParams.get(SimParams.SMV_DATA_FILE_NAME));

    File fds = new File(dir, "fds");
    fds.mkdir();
    File smv = new File(fds, "t.smv");
    // An XYZ section that names the grid file, ended by a blank line.
    String xyz = "XYZ\n t_1.xyz\n\n";
    String pl3d = "";
    // Writes PL3D entries for t = 0, 10 and 20, each naming its own Q file with temperature and
    // soot visibility. For example, t = 10 gives "PL3D    10.00 1" and t_10.q, which the dialog
    // reads as a 10.00 s interval. Locale.ROOT keeps the decimal point a dot.
    for (int t = 0; t <= 20; t += 10) {
      pl3d += String.format(Locale.ROOT, "PL3D %8.2f 1\n t_%d.q\n TEMPERATURE\n temp\n C\n SOOT VISIBILITY\n VIS_Soot\n m\n", (double) t, t);
      Files.writeString(new File(fds, "t_" + t + ".q").toPath(), "q");
    }
    Files.writeString(new File(fds, "t_1.xyz").toPath(), "xyz");
    Files.writeString(smv.toPath(), xyz + pl3d);

    EditSimParamsDlg dlg = openDlg();
    // Turning FDS data on with "old.smv", which was never written, makes the dialog report a load
    // error.
    press(dlg, "Use FDS data");
    JDialog err = dialog("Message");
    assertEquals("Error loading SMV file.", onEdt(() -> find(err, JOptionPane.class).get(0).getMessage()));
    click(err, "OK");
    assertEquals("Error", text(dlg, "Data Source:"));

    clickLater(dlg, "Edit...");
    // The file chooser is found inside the "Open" dialog, and selection plus approval run on the
    // event thread.
    JFileChooser chooser = find(dialog("Open"), JFileChooser.class).get(0);
    edt(() -> {
      chooser.setSelectedFile(smv);
      chooser.approveSelection();
    });
    waitDetected(dlg);
    // Temperature and soot are found, CO is not, and FED output is disabled because it needs CO,
    // CO2 and O2.
    assertEquals(List.of("PLOT3D", "10.00 s", "Enabled", "Not Found", "Enabled", "Disabled. Requires CO, CO2, and O2."),
        List.of(text(dlg, "Data Source:"), text(dlg, "Data Interval:"), text(dlg, "Temperature:"), text(dlg, "CO Volume Fraction:"),
            text(dlg, "SOOT Visibility:"), text(dlg, "FED Output:")));
    // While editing, the field shows the path as chosen; the name is stored relative to the model
    // only on OK (see the last assertion).
    assertEquals(smv.getPath(), text(dlg, "FDS data file:"));

    // OK reads the file again, so rewriting it without the XYZ section makes OK fail.
    Files.writeString(smv.toPath(), pl3d);
    assertTrue(refusal(dlg).contains("does not contain XYZ data"));
    Files.writeString(smv.toPath(), xyz + pl3d);
    // With one named Q file missing, OK asks for all Q and XYZ files; writing it back lets OK
    // succeed.
    new File(fds, "t_10.q").delete();
    assertTrue(refusal(dlg).contains("Please confirm that all Q and XYZ files are available"));
    Files.writeString(new File(fds, "t_10.q").toPath(), "q");
    click(dlg, "OK");
    assertTrue(md.simParams.get(SimParams.SMV_DATA_ENABLE));
    // The name is stored relative to the model's folder, using the platform separator.
    assertEquals("fds" + File.separator + "t.smv", md.simParams.get(SimParams.SMV_DATA_FILE_NAME));
  }
}
