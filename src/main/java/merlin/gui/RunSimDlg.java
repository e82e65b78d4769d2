/*
 * Shows the progress of a queue of simulation runs and turns button presses into calls on an
 * IRunApi. After construction there is no api, so the run buttons are disabled and the state reads
 * Preparing. connect supplies the api and the action that shows results, and prepareRunCallback
 * returns the callback through which the run reports. Every public update and every callback
 * reaches Swing through onEdt, so the run's own threads may call them; d_runState and d_finished
 * are written only inside onEdt. updateButtons derives the enabled buttons and the state text from
 * d_api, d_finished and d_runState.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import inferno.sim.Engine;

import merlin.Intl;
import merlin.actions.RunInferno.IRunApi;
import merlin.actions.RunInferno.IRunCallback;
import merlin.actions.RunInferno.RunState;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.IPropertySet;

/**
 * The progress of a run of simulations: the scenario running, its state, time and occupants, a
 * log, and the buttons that pause, resume, stop or cancel the run and show its results. It may be
 * told of the run from any thread.
 */
public class RunSimDlg extends guiDialog {
  private static final long serialVersionUID = 1L;

  private final JLabel d_scenario = new JLabel(" ");
  private final JLabel d_state = new JLabel(Intl.intl("Preparing"));
  private final JLabel d_time = new JLabel(" ");
  private final JLabel d_occs = new JLabel(" ");
  private final JLabel d_left = new JLabel(" ");
  /**
   * Scaled to 1000 so that the share of occupants who have left shows in tenths of a percent.
   */
  private final JProgressBar d_progress = new JProgressBar(0, 1000);
  private final JTextArea d_log = new JTextArea(14, 80);
  private final JButton d_pause = new JButton(Intl.intl("Pause"));
  private final JButton d_resume = new JButton(Intl.intl("Resume"));
  private final JButton d_stop = new JButton(Intl.intl("Stop"));
  private final JButton d_debug = new JButton(Intl.intl("Debug View"));
  private final JButton d_results = new JButton(Intl.intl("Results..."));
  private final JButton d_cancel = new JButton(Intl.intl("Cancel"));
  private IRunApi d_api;
  private RunState d_runState = RunState.SIM_PRE;
  /**
   * Set once finished() arrives; after that Cancel reads Close and only disposes.
   */
  private boolean d_finished;
  private boolean d_showResultsWhenDone;
  private Runnable d_showResults;

  public RunSimDlg(JFrame owner) {
    super(owner, Intl.intl("Run Simulation"), 0);
    JPanel info = new JPanel(new GridLayout(0, 2, 8, 2));
    String[] names = { Intl.intl("Simulation:"), Intl.intl("State:"), Intl.intl("Time:"), Intl.intl("Occupants inside:"),
                       Intl.intl("Scenarios left:") };
    JLabel[] values = { d_scenario, d_state, d_time, d_occs, d_left };
    for (int i = 0; i < names.length; i++) {
      info.add(new JLabel(names[i]));
      info.add(values[i]);
    }
    JPanel top = new JPanel(new BorderLayout(4, 4));
    top.add(info, BorderLayout.CENTER);
    top.add(d_progress, BorderLayout.SOUTH);
    d_log.setEditable(false);
    d_log.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    for (JButton b : new JButton[] { d_pause, d_resume, d_stop, d_debug, d_results, d_cancel }) {
      buttons.add(b);
    }
    JPanel pane = getDialogPane();
    pane.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    pane.add(top, BorderLayout.NORTH);
    pane.add(new JScrollPane(d_log), BorderLayout.CENTER);
    pane.add(buttons, BorderLayout.SOUTH);
    setResizable(true);

    // These handlers dereference d_api without a check; updateButtons keeps the buttons disabled
    // until connect has set it.
    d_pause.addActionListener(e -> d_api.pause());
    d_resume.addActionListener(e -> d_api.resume());
    // Both Stop and cancelRun call clearQueue before acting on the current run.
    d_stop.addActionListener(e -> {
      d_api.clearQueue();
      d_api.stop();
    });
    d_debug.addActionListener(e -> d_api.showDebugView(this));
    // Enabled only once connect has run, and connect sets d_showResults in the same call that sets
    // d_api.
    d_results.addActionListener(e -> d_showResults.run());
    // Before connect, or after the run finishes, the button closes the dialog; during a run it
    // cancels the run and leaves the dialog open.
    d_cancel.addActionListener(e -> {
      if (d_finished || d_api == null) {
        dispose();
      } else {
        cancelRun();
      }
    });
    // Closing the window cancels a live run; with no api, or after finished, it does nothing here.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        cancelRun();
      }
    });
    updateButtons();
  }

  private void cancelRun() {
    if (d_api != null && !d_finished) {
      d_api.clearQueue();
      d_api.cancel();
    }
  }

  /**
   * Runs at once when already on the event thread, so Swing handlers see the effect straight away;
   * calls from other threads are queued in call order.
   */
  private static void onEdt(Runnable r) {
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
    } else {
      SwingUtilities.invokeLater(r);
    }
  }

  public void beginWaitCursor() {
    onEdt(() -> setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)));
  }

  public void endWaitCursor() {
    onEdt(() -> setCursor(Cursor.getDefaultCursor()));
  }

  /** Adds a line to the log. */
  public void printToLog(String line) {
    onEdt(() -> {
      d_log.append(line + "\n");
      // Moves the caret to the end so the scroll pane follows the newest line.
      d_log.setCaretPosition(d_log.getDocument().getLength());
    });
  }

  /** A handler that writes what is logged to the log. */
  public Handler createLogHandler() {
    return new Handler() {
      private final SimpleFormatter d_formatter = new SimpleFormatter();

      @Override
      public void publish(LogRecord record) {
        if (isLoggable(record)) {
          // Only levels above INFO get a localized level prefix; formatMessage gives the message
          // with its parameters filled in, without time or source.
          String prefix = record.getLevel().intValue() > java.util.logging.Level.INFO.intValue() ? record.getLevel().getLocalizedName() + ": " : "";
          printToLog(prefix + d_formatter.formatMessage(record));
        }
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    };
  }

  /**
   * Names the simulation in the title and the dialog.
   *
   * @param scenarioName null to name it by the path alone
   * @param index from 1
   */
  public void setTitleFromPath(String path, String scenarioName, int index, int total) {
    onEdt(() -> {
      // With a scenario name the text is "name (file name)"; without one it is the full path.
      String name = scenarioName != null ? scenarioName + " (" + new File(path).getName() + ")" : path;
      setTitle(String.format(Intl.intl("Run Simulation %1$d/%2$d: %3$s"), index, total, name));
      d_scenario.setText(name);
    });
  }

  /** A callback that shows the run here. */
  public IRunCallback prepareRunCallback() {
    return new IRunCallback() {
      @Override
      public void setScenariosRemaining(int remaining) {
        onEdt(() -> d_left.setText(String.valueOf(remaining)));
      }

      @Override
      public void nextSim(String resultsPath, int index, int total, Engine engine) {
        // The run counts from 0 and the dialog from 1. Passing a null scenario name titles the run
        // by its results path alone.
        setTitleFromPath(resultsPath, null, index + 1, total);
        printToLog(String.format(Intl.intl("Simulation %1$d of %2$d: %3$s"), index + 1, total, resultsPath));
        onEdt(() -> d_progress.setValue(0));
      }

      @Override
      public void setState(RunState state) {
        onEdt(() -> {
          d_runState = state;
          updateButtons();
        });
      }

      @Override
      public void update(IPropertySet meta) {
        // The metadata is read on the calling thread, and only the copied numbers go to the event
        // thread.
        double t = meta.get(Engine.META_TIME);
        int inside = meta.get(Engine.META_REMAINING), total = meta.get(Engine.META_TOTAL);
        onEdt(() -> {
          d_time.setText(String.format(Locale.US, "%.1f s", t));
          d_occs.setText(String.format(Intl.intl("%1$d of %2$d"), inside, total));
          // Shows the share of occupants no longer inside, per mille: 50 of 200 inside gives 150 *
          // 1000 / 200 = 750. No occupants counts as done.
          d_progress.setValue(total == 0 ? 1000 : (total - inside) * 1000 / total);
        });
      }

      @Override
      public void report(Throwable t) {
        // Uses the localized message, or toString when there is none. The error is both logged and
        // shown in a modal dialog.
        String msg = String.format(Intl.intl("Error: %s"), t.getLocalizedMessage() != null ? t.getLocalizedMessage() : t.toString());
        printToLog(msg);
        onEdt(() -> JOptionPane.showMessageDialog(RunSimDlg.this, msg, Intl.intl("Simulation Error"), JOptionPane.ERROR_MESSAGE));
      }

      @Override
      public void completed() {
        printToLog(Intl.intl("Simulation completed."));
      }

      @Override
      public void finished() {
        printToLog(Intl.intl("All simulations finished."));
        onEdt(() -> {
          // Set on the event thread before updateButtons, so the buttons, the state and the Close
          // label all reflect the end of the run.
          d_finished = true;
          d_left.setText("0");
          updateButtons();
          if (d_showResultsWhenDone) {
            d_showResults.run();
          }
        });
      }
    };
  }

  /**
   * Makes the buttons act on the run.
   *
   * @param showResultsWhenDone whether showResults runs when the run ends
   * @param showResults shows the results
   */
  public void connect(IRunApi api, boolean showResultsWhenDone, Runnable showResults) {
    d_api = api;
    d_showResultsWhenDone = showResultsWhenDone;
    d_showResults = showResults;
    updateButtons();
  }

  private void updateButtons() {
    // Live means connected and not yet finished; pause, resume, stop and debug act only on a live
    // run.
    boolean live = d_api != null && !d_finished;
    boolean running = live && d_runState == RunState.SIM_RUNNING;
    boolean paused = live && d_runState == RunState.SIM_PAUSED;
    d_pause.setEnabled(running);
    d_resume.setEnabled(paused);
    d_stop.setEnabled(running || paused);
    d_debug.setEnabled(running || paused);
    d_results.setEnabled(d_api != null);
    d_cancel.setText(d_finished ? Intl.intl("Close") : Intl.intl("Cancel"));
    // Indexed by RunState.ordinal(), so these texts must follow RunState's declaration order and
    // cover every constant.
    String[] states = { Intl.intl("Starting"), Intl.intl("Running"), Intl.intl("Paused"), Intl.intl("Finished"), Intl.intl("Next simulation") };
    d_state.setText(d_finished ? Intl.intl("Finished") : d_api == null ? Intl.intl("Preparing") : states[d_runState.ordinal()]);
  }
}
