/*
 * Resumes a simulation from a saved snapshot of the loaded model. Snapshots are collected from
 * each scenario's output directory, the user picks one in a modal list, and a progress dialog is
 * opened. A background thread then opens the snapshot into an engine and passes it to RunInferno.
 * The returned run handle is connected to the dialog on the Swing event thread. A model filename
 * is required because the output directories are derived from it.
 */
package merlin.actions;

import inferno.io.SnapshotReader;
import inferno.io.SnapshotReader.SnapshotInfo;
import inferno.sim.Engine;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.ScenarioUtil.ScenarioOutputDir;
import merlin.gui.RunSimDlg;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.Global;
import thunderheadeng.util.theUtil;

public class ResumeInferno extends AMerlinOp {

  public static final UIHook UI_HOOK = new UIHook(new ResumeInferno(), Intl.intl("Res&ume Simulation...,-,Resume Simulation"), null);
  private static final Logger LOGGER = Logger.getLogger(ResumeInferno.class.getName());

  @Override
  public void run(MerlinApp app, MerlinData md) {
    String filename;
    try (MerlinData.ReadLock lock = md.lockRead()) {
      filename = md.filename;
    }
    // A null filename means the model has no file, so there are no output directories to look in.
    if (filename == null) {
      JOptionPane.showMessageDialog(app.getActiveFrame(),
                                    Intl.intl("An existing model must first be loaded."),
                                    Intl.intl("Model Not Loaded"),
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }

    List<SnapshotInfo> snapshots = new ArrayList<>();
    Collection<Scenario> scenarios = md.scenarios.flatten(Scenario.class);
    // Snapshots are appended in scenario order. A scenario with no snapshot file is skipped, and
    // an IOException while reading one scenario skips only that scenario.
    for (Scenario scenario : scenarios) {
      try {
        ScenarioOutputDir outputDir = ScenarioUtil.getOutputDir(filename, scenario.getName(), scenarios.size());
        File snapshotFile = outputDir.getSnapshotFilePath().toFile();
        if (!snapshotFile.exists() || !snapshotFile.isFile()) {
          continue;
        }
        snapshots.addAll(SnapshotReader.getSnapshots(outputDir));
      } catch (IOException ignored) {}
    }
    // Reached when no scenario had a snapshot file or every read failed.
    if (snapshots.isEmpty()) {
      JOptionPane.showMessageDialog(app.getActiveFrame(),
                                    Intl.intl("There are no snapshots for the current model."),
                                    Intl.intl("No Snapshots"),
                                    JOptionPane.WARNING_MESSAGE);
      return;
    }

    JFrame parent = app.getActiveFrame();
    SnapshotDlg ssdlg = new SnapshotDlg(parent, snapshots);
    if (ssdlg.doModal() != guiDialog.OK) {
      return;
    }
    SnapshotInfo snapshot = ssdlg.getSnapshot();

    RunSimDlg dlg = new RunSimDlg(parent);
    dlg.setTitleFromPath(snapshot.outDir.outputDirPath.toString(),
                         snapshot.outDir.scenarioName,
                         1,
                         1);
    // Modeless, so the dialog stays up and usable while the worker thread runs.
    dlg.doModeless();
    // Opening a snapshot reads from disk, so it runs off the event thread. Log lines reach the
    // dialog through invokeLater because Swing components must be touched only on the event
    // thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        dlg.beginWaitCursor();
        Consumer<String> printToLog = (String str) -> SwingUtilities.invokeLater(() -> dlg.printToLog(str));
        Engine engine;
        try {
          printToLog.accept(Intl.intl("Opening simulation snapshot..."));
          engine = SnapshotReader.openSnapshot(snapshot.outDir.getSnapshotFilePath().toFile(), snapshot, true);
        } catch (IOException e) {
          // Uses the exception's localized message, or its class name when there is none. After
          // logging, the thread ends without starting a run.
          String msg = String.format(Intl.intl("Error: Could not open snapshot:%n%s"),
                                     e.getLocalizedMessage() != null? e.getLocalizedMessage() : e.getClass().getSimpleName());
          printToLog.accept(msg);
          TeciLogging.log(LOGGER, e);
          return;
        } finally {
          // The wait cursor is cleared whether opening succeeded or failed.
          dlg.endWaitCursor();
        }
        // The engine factory ignores its data argument and returns the engine already opened from
        // the snapshot.
        RunInferno.InfernoData infernoData = new RunInferno.InfernoData(snapshot.outDir, (data) -> engine);
        Runnable showResults = () -> Behemoth.run(snapshot.outDir.getResultsFilePath().toString());
        RunInferno.IRunApi api = RunInferno.run(dlg, dlg.prepareRunCallback(), app.getPrefs(), List.of(infernoData));
        // Connecting happens on the event thread. showResults is handed over to open the results
        // file in Behemoth when the dialog asks for it.
        SwingUtilities.invokeLater(() -> dlg.connect(api, false, showResults));
      }
    }).start();
  }

  /**
   * Modal single-choice list of snapshots. Each row shows the scenario name and the snapshot time
   * in seconds.
   */
  private static class SnapshotDlg extends guiDialog {

    private static final long serialVersionUID = 1L;

    private final JList<SnapshotInfo> d_list;

    public SnapshotDlg(Window owner, List<SnapshotInfo> snapshots) {
      super(owner, Intl.intl("Choose Snapshot"), OK | CANCEL);

      d_list = new JList<>(theUtil.toArray(snapshots, SnapshotInfo.class));
      d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      d_list.setCellRenderer(new DefaultListCellRenderer() {
        private static final long serialVersionUID = 1L;
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
          Component c = super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
          SnapshotInfo snapshot = (SnapshotInfo)value;
          String text = String.format("%1$s %2$s", snapshot.outDir.scenarioName, Global.format(snapshot.t, SI.SECOND));
          setText(text);
          return c;
        }
      });
      d_list.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          // Only a left-button double click counts. Pressing OK keeps the validation in
          // validateData in the path.
          if ((e.getButton() != MouseEvent.BUTTON1) || (e.getClickCount() != 2)) {
            return;
          }
          getButton(OK).doClick();  // double-click acts like OK
        }
      });
      JScrollPane listsp = new JScrollPane(d_list);
      // The guard prevents an index of -1 on an empty list. Otherwise the last snapshot is
      // preselected and scrolled into view.
      if (!snapshots.isEmpty()) {
        int lastix = snapshots.size() - 1;
        d_list.setSelectedIndex(lastix);
        d_list.scrollRectToVisible(d_list.getCellBounds(lastix, lastix));
      }

      GridBagHelper gb = new GridBagHelper(getDialogPane());
      gb.addRow(Intl.intl("Choose the snapshot to resume from:"), 0);
      gb.addFilledRow(listsp);
      gb.finalizeRows();

      setResizable(true);
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
      if (!super.validateData(showWarn, allowModify)) {
        return false;
      }

      // With no row selected, OK is refused and the dialog stays open.
      int selIndex = d_list.getSelectedIndex();
      if (selIndex < 0) {
        if (showWarn) {
          JOptionPane.showMessageDialog(this,
                                        Intl.intl("You must choose a time from the list."),
                                        Intl.intl("Choose a Time"),
                                        JOptionPane.ERROR_MESSAGE);
        }
        return false;
      }
      // Resuming from any entry but the last one of its scenario asks for confirmation, because
      // later snapshots will be overwritten. Without showWarn the choice is accepted without asking.
      if (selIndex < d_list.getModel().getSize() - 1 && d_list.getModel().getElementAt(selIndex + 1).outDir == getSnapshot().outDir) {
        if (showWarn) {
          SnapshotInfo snapshot = getSnapshot();
          int option = JOptionPane.showConfirmDialog(this,
                                                     String.format(Intl.intl("Snapshots after t=%s will be overwritten.\n" +
                                                                             "Are you sure you want to resume here?"),
                                                                   Global.format(snapshot.t, SI.SECOND)),
                                                     Intl.intl("Resume Snapshot?"),
                                                     JOptionPane.YES_NO_OPTION);
          // Answering No refuses OK, leaving the dialog open so another snapshot can be picked.
          return option == JOptionPane.YES_OPTION;
        }
      }
      return true;
    }

    /**
     * Returns null when no row is selected.
     */
    public SnapshotInfo getSnapshot() {
      return d_list.getSelectedValue();
    }
  }
}
