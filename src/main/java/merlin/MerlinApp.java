package merlin;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import merlin.actions.Delete;
import merlin.actions.EditProps;
import merlin.actions.EditSimParams;
import merlin.actions.Open;
import merlin.actions.ResumeInferno;
import merlin.actions.RunInferno;
import merlin.actions.Save;
import merlin.actions.ShowOverridingScenarios;
import merlin.actions.ShowReferencingObjects;
import merlin.actions.ShowTaggedObjects;
import merlin.actions.TimeHistoryPlots;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.copypaste.Copy;
import merlin.actions.copypaste.Paste;
import merlin.data.MerlinData;
import merlin.gui.ModelTree;
import merlin.io.MerlinOIS;
import merlin.mv.ModelView;
import merlin.mv.gui.SelectionEditorPanel;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.framework.IApp;
import thunderheadeng.util.TeciProps;

/** The desktop program: one main window on one model. */
public class MerlinApp implements IApp {
  private static MerlinApp s_app;

  private final MerlinData d_data;
  private final JFrame d_mainFrame = new JFrame();
  private final UnitSystem d_unitSystem = UnitSystem.SI_SYSTEM;
  /** The check of the model, kept up to date. */
  private ErrorAnalysis d_errors;
  private final TeciProps d_prefs = new TeciProps();
  private ModelView d_modelView;
  /** The program's windows beside the main one, while they are open. */
  private final List<JFrame> d_frames = new CopyOnWriteArrayList<>();

  public static final UIHook UI_HOOK_EXIT = new UIHook((app, md) -> System.exit(0), Intl.intl("E&xit"));

  private MerlinApp(MerlinData md) {
    d_data = md;
  }

  /** Opens the main window on the model file given, or on an empty model. */
  public static void main(String[] args) {
    SwingUtilities.invokeLater(() -> {
      try {
        start(args.length > 0 ? new File(args[0]) : null);
      } catch (IOException | ClassNotFoundException e) {
        System.err.println(Intl.intl("Unable to open the model: ") + e);
        System.exit(1);
      }
    });
  }

  /** Creates the program on the event thread and shows its main window. */
  public static MerlinApp start(File modelFile) throws IOException, ClassNotFoundException {
    s_app = new MerlinApp(new MerlinData(true));
    if (modelFile != null) {
      readModel(s_app.d_data, modelFile);
    }
    s_app.d_errors = new ErrorAnalysis(s_app.d_data, true);
    new RunInferno.ScenarioRunObserver(s_app.d_data);
    s_app.buildWindow();
    return s_app;
  }

  /** Replaces the content of md with the model in the file. */
  public static void readModel(MerlinData md, File file) throws IOException, ClassNotFoundException {
    try (MerlinOIS ois = new MerlinOIS(new BufferedInputStream(new FileInputStream(file)), true, file.getPath(), (p, task) -> {})) {
      MerlinData loaded = ois.readModel(new MerlinOIS.DecisionMaker());
      loaded.filename = file.getPath();
      md.loadFrom(loaded);
    }
    Undo.clear();
  }

  private void buildWindow() {
    JMenuBar bar = new JMenuBar();
    JMenu file = menu(bar, Intl.intl("File"), Open.UI_HOOK, Save.UI_HOOK_SAVE, Save.UI_HOOK_SAVE_AS, null, UI_HOOK_EXIT);
    JMenu edit = menu(bar, Intl.intl("Edit"), Undo.UI_HOOK_UNDO, Undo.UI_HOOK_REDO, null, Copy.UI_HOOK, Paste.UI_HOOK, Delete.UI_HOOK, null,
                      ShowOverridingScenarios.UI_HOOK, ShowReferencingObjects.UI_HOOK, ShowTaggedObjects.UI_HOOK);
    JMenu model = menu(bar, Intl.intl("Model"), EditSimParams.UI_HOOK, null, EditProps.UI_HOOK_PROFILES, EditProps.UI_HOOK_GROUPS,
                       EditProps.UI_HOOK_GROUP_TEMPLATES, EditProps.UI_HOOK_VEHICLE_SHAPES);
    menu(bar, Intl.intl("Simulation"), RunInferno.UI_HOOK_RUN, RunInferno.UI_HOOK_DEBUG, ResumeInferno.UI_HOOK).setMnemonic('S');
    menu(bar, Intl.intl("Results"), TimeHistoryPlots.UI_HOOK_DOOR_FLOW, TimeHistoryPlots.UI_HOOK_ROOM_USAGE,
         TimeHistoryPlots.UI_HOOK_MEASUREMENT_REGIONS_RATES).setMnemonic('R');
    file.setMnemonic('F');
    edit.setMnemonic('E');
    model.setMnemonic('M');
    Open.UI_HOOK.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("ctrl O"));
    Save.UI_HOOK_SAVE.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("ctrl S"));
    Undo.UI_HOOK_UNDO.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("ctrl Z"));
    Undo.UI_HOOK_REDO.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("ctrl Y"));
    Copy.UI_HOOK.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("ctrl C"));
    Paste.UI_HOOK.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("ctrl V"));

    ModelTree tree = new ModelTree(d_data);
    // A second accelerator of an action works in the tree, where the selection is made.
    for (Action a : new Action[] { Delete.UI_HOOK }) {
      if (a.getValue("AcceleratorKey1") instanceof KeyStroke key) {
        tree.getInputMap().put(key, a);
        tree.getActionMap().put(a, a);
      }
    }
    // In the tree, Ctrl+C and Ctrl+V copy and paste model objects rather than the tree's text.
    for (Action a : new Action[] { Copy.UI_HOOK, Paste.UI_HOOK }) {
      tree.getInputMap().put((KeyStroke) a.getValue(Action.ACCELERATOR_KEY), a);
      tree.getActionMap().put(a, a);
    }
    d_mainFrame.setJMenuBar(bar);
    // The plan of the model and the editor of the selected objects stand beside the tree.
    d_modelView = new ModelView(d_data);
    JSplitPane views = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, d_modelView, new JScrollPane(new SelectionEditorPanel(d_data)));
    views.setResizeWeight(1);
    views.setDividerLocation(520);
    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), views);
    split.setDividerLocation(260);
    d_mainFrame.add(split, BorderLayout.CENTER);
    d_mainFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    d_data.getEvents().addObserver(events -> updateTitle());
    updateTitle();
    d_mainFrame.setSize(1280, 760);
    d_mainFrame.setLocationRelativeTo(null);
    d_mainFrame.setVisible(true);
  }

  private static JMenu menu(JMenuBar bar, String name, Action... items) {
    JMenu menu = new JMenu(name);
    for (Action a : items) {
      if (a == null) {
        menu.addSeparator();
      } else {
        menu.add(a);
      }
    }
    bar.add(menu);
    return menu;
  }

  private void updateTitle() {
    d_mainFrame.setTitle(d_data.filename == null ? Intl.intl("Untitled") : new File(d_data.filename).getName());
  }

  /** Whether this is a developer's run, one with the system property merlin.dev set to true. */
  public static boolean isDev() {
    return Boolean.getBoolean("merlin.dev");
  }

  /** Whether the features for assisted evacuation are on: the system property merlin.fp set to true. */
  public static boolean isFP() {
    return Boolean.getBoolean("merlin.fp");
  }

  public static MerlinApp getApp() {
    return s_app;
  }

  public static MerlinData getAppData() {
    return s_app.d_data;
  }

  public MerlinData getData() {
    return d_data;
  }

  /** The units that values are shown in. */
  public UnitSystem getUnitSystem() {
    return d_unitSystem;
  }

  /** The program's preferences. */
  public TeciProps getPrefs() {
    return d_prefs;
  }

  /** The problems of the model as the active scenario makes it. */
  public ErrorAnalysis getErrors() {
    return d_errors;
  }

  public ModelView getModelView() {
    return d_modelView;
  }

  /** The problems that the last check of the program's model found, if one has run. */
  public static Optional<ErrorAnalysis> getGlobalErrors() {
    return Optional.ofNullable(s_app == null ? null : s_app.d_errors);
  }

  public JFrame getMainFrame() {
    return d_mainFrame;
  }

  /** Makes the window one of the program's: while it is the active window, dialogs belong to it. */
  public void addFrame(JFrame frame) {
    d_frames.add(frame);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        d_frames.remove(frame);
      }
    });
  }

  /** The window that dialogs belong to: the active one of the program's windows, else the main window. */
  @Override
  public JFrame getActiveFrame() {
    return d_frames.stream().filter(Window::isActive).findFirst().orElse(d_mainFrame);
  }
}
