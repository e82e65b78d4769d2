/*
 * Runs egress simulations for the scenarios the user picks, from the menu command through model
 * checks, preparation and execution one after another. The instance run method gets the scenario
 * choice, stores it in ActionProps and calls prepareEngines. prepareEngines runs the quick checks,
 * saves the model if needed, creates the output folders, builds a Param per scenario, runs the
 * thorough validation and builds a KB per scenario. It returns InfernoData whose createEngine
 * function builds the Engine on the event thread. The static run method then works through those
 * InfernoData on one worker thread, reporting through IRunCallback, while the Responder it returns
 * lets callers pause, cancel, stop, clear the queue or read each scenario's status. The shared
 * COUNT counter, raised by that worker thread, makes checkInProgress refuse a new run while one is
 * active.
 */
package merlin.actions;

import static merlin.Intl.intl;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Param;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.vecmath.Point3d;

import merlin.ErrorAnalysis;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.ObjsFilter;
import merlin.data.OccSourceObj;
import merlin.data.RestorableProperties;
import merlin.data.SimParams;
import merlin.data.egress.ScenarioSimError;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.IDestination;
import merlin.data.egress.scripting.IDestinationAction;
import merlin.data.egress.scripting.IUnreachable;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.property.PropertyDefs;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.ScenarioUtil.ScenarioOutputDir;
import merlin.gui.ABooleanListDlg;
import merlin.gui.RunSimDlg;
import merlin.mv.ModelView;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.WarningDlg.Severity;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.SmvParseUtil;
import thunderheadeng.util.SplitProgress;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Menu operation behind the Run and Debug commands; the only per-instance state is the debug flag,
 * which is passed through prepareEngines into each scenario's Param.
 */
public class RunInferno extends AMerlinOp {

    public static final Icon ICON = UIHook.loadIcon("merlin/icons/run16.png");

    /**
     * Both hooks use this class and differ in the debug flag, the label and the icon: the Run hook
     * shows ICON, the Debug hook has none.
     */
    public static final UIHook UI_HOOK_RUN = new UIHook(new RunInferno(false),
                                                        Intl.intl("&Run Simulation...,-,Run Simulation"), ICON);
    public static final UIHook UI_HOOK_DEBUG = new UIHook(new RunInferno(true),
                                                          Intl.intl("&Debug Simulation...,-,Debug Simulation"), null);

    private static final Logger LOGGER = Logger.getLogger(RunInferno.class.getName());

    /**Number of in-progress simulations.*/
    public static final AtomicInteger COUNT = new AtomicInteger(0);

    /**
     * Set once by the constructor; true makes prepareEngines build each Param in debug mode.
     */
    private final boolean d_debug;

    public RunInferno(boolean debug){
        d_debug = debug;
    }

    /**
     * Runs on the caller's thread and returns as soon as the simulations are queued. The order is:
     * choose scenarios, remember the choice, attach the dialog's log handler, prepare engines
     * (which may cancel), start the worker thread and connect the dialog. A helper thread waits
     * for the worker and then detaches the log handler.
     */
    @Override
    public void run(MerlinApp app, MerlinData md) {
        JFrame parentFrame = app.getActiveFrame();

        // The copy is sorted with the shared scenario order so the chooser and the default run
        // order match the order used elsewhere.
        List<Scenario> existingScenarios = new ArrayList<>(md.scenarios.flatten(Scenario.class));
        existingScenarios.sort(ScenarioUtil.SCENARIO_SORTER);

        // With no stored properties (the action has never run on this model) every existing
        // scenario is pre-selected.
        ActionProps props = md.actionProperties.getActionProps(ActionProps.KEY);
        if(props == null){
            props = new ActionProps();
            props.set(ActionProps.PROP_SCENARIOS, new IdentityHashSet<>(existingScenarios));
        }
        // Drops remembered scenarios that are no longer in the model, so the chooser only
        // pre-checks scenarios it can show.
        Set<Scenario> lastRunScenarios = props.get(ActionProps.PROP_SCENARIOS).stream()
                                              .filter(scenario -> existingScenarios.contains(scenario))
                                              .collect(Collectors.toSet());
        Collection<Scenario> chosenScenarios;
        // The chooser is shown only when there is more than one scenario. Closing it without OK
        // (result other than OK) aborts the run.
        if(existingScenarios.size() > 1){
            ScenarioChooserDialog dialog = new ScenarioChooserDialog(parentFrame, Intl.intl("Run Scenarios"),
                                                                     Intl.intl("Scenarios"),
                                                                     Intl.intl("Select the Scenarios to run:"));
            dialog.setAvailObjs(existingScenarios);
            dialog.setObjectSelectionState(lastRunScenarios, Collections.emptySet());
            if(dialog.doModal() != guiDialog.OK){
                return;
            }
            // The user's selection is sorted again, so scenarios run in the shared scenario order
            // and not in the order they were clicked.
            chosenScenarios = dialog.getSelectedObjs(Scenario.class).stream().sorted(ScenarioUtil.SCENARIO_SORTER).toList();
        }else{
            //Just one (or no) scenarios - always run
            chosenScenarios = existingScenarios;
        }

        //store properties with which to run
        try(MerlinData.WriteLock lock = md.lockWrite()){
            // The choice is written under the model's write lock, so the next run pre-selects
            // these scenarios. ScenarioRunObserver keeps this set in step as scenarios are added
            // or removed.
            props.set(ActionProps.PROP_SCENARIOS, new IdentityHashSet<>(chosenScenarios));
            md.actionProperties.setActionProps(ActionProps.KEY, props);
        }

        // The dialog is created and its log handler attached before preparation, so the messages
        // logged by prepareEngines reach its log. It only becomes visible when showDlg runs after
        // the quick checks pass.
        RunSimDlg dlg = new RunSimDlg(parentFrame);
        dlg.beginWaitCursor();

        // Passed to prepareEngines as preCheckCompleted, so the dialog appears only after the
        // quick checks and overwrite prompt succeed. Before that, a cancellation closes it without
        // it ever being shown.
        Runnable showDlg = new Runnable(){
            @Override
            public void run(){
                //do not block
                dlg.doModeless();
            }
        };

        // INFO is low enough to let the timing messages that prepareEngines logs at INFO level
        // reach the dialog.
        Handler dlgHandler = dlg.createLogHandler();
        dlgHandler.setLevel(Level.INFO);
        // The dialog's log handler is attached to the root logger. It is removed when the dialog
        // closes, when the run thread ends or when the preparation is cancelled, whichever comes
        // first.
        Logger.getLogger("").addHandler(dlgHandler);//root logger
        Runnable removeDefaultLogger = () -> Logger.getLogger("").removeHandler(dlgHandler);
        dlg.addWindowListener(new WindowAdapter(){
            @Override
            public void windowClosed(WindowEvent e){
                removeDefaultLogger.run();
            }
        });

        // prepareEngines either throws CancelledException or returns one InfernoData per chosen
        // scenario. An empty list (no scenarios) or any null entry ends the action without
        // starting a run.
        List<InfernoData> infernos;
        try{
            checkInProgress(app);

            infernos = prepareEngines(app, md, chosenScenarios, showDlg, d_debug);
            if(infernos.isEmpty()){
                return;
            }
            for(InfernoData inferno : infernos){
                if(inferno == null){
                    return;
                }
            }
        }catch(CancelledException e){
            // On cancel the dialog is closed and its log handler removed. endWaitCursor in finally
            // still runs.
            dlg.dispose();
            removeDefaultLogger.run();
            //ignore
            return;
        }finally{
            dlg.endWaitCursor();
        }

        //ready
        IRunApi api = run(dlg, dlg.prepareRunCallback(), app.getPrefs(), infernos);
        List<ScenarioOutputDir> simKeys = infernos.stream().map(data -> data.outputDir).toList();
        infernos = null;

        // Builds the choices for the results picker. Output directories are matched to current
        // scenarios by name, so a scenario removed since the run started is left out, and a later
        // key with the same name replaces an earlier one. The default choice is the first scenario
        // still in progress, else the first completed one, else the last in the list. For example,
        // with A completed and B in progress, B is pre-selected.
        Runnable showResults = () -> {
            Map<String, Scenario> nameScenarioLookup = new HashMap<>();
            md.scenarios.flatten(Scenario.class)
                        .forEach(scenario -> nameScenarioLookup.put(scenario.getName(), scenario));
            LinkedIdentityHashMap<Scenario, ScenarioOutputDir> options = simKeys.stream()
                                                                                .filter(key -> nameScenarioLookup
                                                                                                                   .containsKey(
                                                                                                                                key.scenarioName))
                                                                                .collect(Collectors
                                                                                                  .toMap(key -> nameScenarioLookup
                                                                                                                                 .get(key.scenarioName),
                                                                                                         key -> key,
                                                                                                         (v1, v2) -> v2,
                                                                                                         LinkedIdentityHashMap::new));
            // Nothing to offer when none of the run scenarios still exists under its name.
            if(options.isEmpty()){
                return;
            }
            Entry<Scenario, ScenarioOutputDir> recentlyRunning = options.entrySet().stream()
                                                                        .filter(pair -> api
                                                                                            .getStatus(pair.getValue()) == ScenarioStatus.IN_PROGRESS)
                                                                        .findFirst()
                                                                        .orElseGet(() -> options.entrySet().stream()
                                                                                                .filter(entry -> api
                                                                                                                    .getStatus(entry
                                                                                                                                    .getValue()) == ScenarioStatus.COMPLETED)
                                                                                                .findFirst()
                                                                                                .orElseGet(() -> {
                                                                                                    Entry<Scenario, ScenarioOutputDir> last = null;
                                                                                                    for(Iterator<Entry<Scenario, ScenarioOutputDir>> it = options
                                                                                                                                                             .entrySet()
                                                                                                                                                             .iterator(); it
                                                                                                                                                                              .hasNext();){
                                                                                                        last = it.next();
                                                                                                    }
                                                                                                    return last;
                                                                                                }));
            Scenario defaultOption = recentlyRunning.getKey();
            // Each option is labelled with the scenario name and its current status text, for
            // example "Exit Test [Completed]".
            Function<Scenario, String> describeRun = scenario -> String
                                                                       .format(Intl.intl("%1$s [%2$s]"),
                                                                               scenario.getName(),
                                                                               api.getStatus(options.get(scenario)).desc);
            Behemoth.runScenarioPicker(dlg, options.keySet(), describeRun, options::get, defaultOption);
        };//end show results

        // Hands the run api and the results picker to the dialog, which controls the running
        // simulations from here on.
        dlg.connect(api, false, showResults);
        // Helper thread: a timeout of zero makes join wait until the worker thread ends. Only then
        // is the dialog's log handler detached from the root logger, unless closing the dialog
        // already did so.
        new Thread(() -> {
                       api.join(0);//blocks until simulation is done
                       removeDefaultLogger.run();//disconnect default logger
                   }).start();
    }

    /**
     * Generates the {@link Face}s of a room that are contained inside a given
     * axis-aligned bounding box.
     * <p>
     * Faces of the room are detected like this:
     * <ol>
     * <li>A deep copy of the room's model is created.</li>
     * <li>The faces of <code>bounds</code> are added to the deep copy of the
     * room's model.</li>
     * <li>Any resulting {@link Face}s that are on <code>bounds</code> are
     * ignored.</li>
     * <li>Any resulting {@link Face}s that are outside of
     * <code>bounds</code> are ignored.</li>
     * <li>Any remaining {@link Face}s are inside of <code>bounds</code> and from
     * within the room.</li>
     * </ol>
     * 
     * @param bounds
     *        The bounds to use for computing contained {@link Face}s.
     * @param room
     *        The room from which to get {@link Face}s.
     * @param result
     *        A callback that accepts one {@link Face} at a time from
     *        <code>room</code> that are within <code>bounds</code>.
     */
    private static void getRoomFaces(AABox bounds, IEgressOccupiable room,
                                     Consumer<Face> result)
        throws CancellationException {
        // Every face added from the box carries this group id. gtest accepts any group other than
        // it, which tells the room's own faces apart from the box's faces.
        final int[] boxid = { 0x9FA9F3 }; //random ID
        IntPredicate gtest = g -> g != boxid[0];
        try{
            Model model = room.getModel().clone();

            // If any of the six box faces has no plane or cannot be inserted, the method returns
            // without reporting a face, so callers see "no faces inside".
            boolean allAdded = true;//make sure gotta add all faces before moving on
            for(Point3d[] face : bounds.getFaces()){
                Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(face), true);
                if(plane == null || !model.addPolygonFace(plane, new Point3d[][] { face }, boxid,
                                                          Collections.nCopies(4, boxid),
                                                          Collections.emptyList())){
                    allAdded = false;
                    break;
                }
            }
            if(!allAdded){
                return;
            }

            Set<Face> closedFaces = new IdentityHashSet<>();
            // Only edges tagged with the box group are visited. These are where the box faces meet
            // the model, so their neighbouring faces are the candidates that might lie inside the
            // box. The identity set makes sure a face shared by several such edges is tested once.
            for(Edge edge : model.getEdges(boxid[0])){
                for(Face face : edge.faces){
                    if(!closedFaces.add(face)){
                        //already checked
                        continue;
                    }else if(!NmtUtil.testGroups(face.groups, gtest)){
                        //a face that is a part of `box` - ignore
                        continue;
                    }
                    // A face is reported only if a point found inside it lies within bounds, with
                    // a 1E-6 tolerance. Faces outside the box, and faces with no point found, are
                    // skipped.
                    Point3d tp = model.findPointInFace(face);
                    if(tp != null && bounds.contains(tp, 1E-6)){
                        result.accept(face);
                    }
                }
            }
        }catch(CancellationException e){
            throw e;
        }catch(Throwable t){
            t.printStackTrace();
            //ignore
        }
    }

    /**
     * Reports the edges created where the box faces cut the room's model. Unlike getRoomFaces, one
     * successfully added box face is enough, so flat boxes whose degenerate faces have no plane
     * can still be tested.
     */
    private static void getRoomLineSegs(AABox bounds, IEgressOccupiable room,
                                        Consumer<Edge> result)
        throws CancellationException {
        final int[] boxid = { 0x9FA9F3 }; //random ID
        try{
            Model model = room.getModel().clone();

            boolean anyAdded = false;//everything is optional...
            for(Point3d[] face : bounds.getFaces()){
                Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(face), true);
                anyAdded |= plane != null && model.addPolygonFace(plane, new Point3d[][] { face }, boxid,
                                                                  Collections.nCopies(4, boxid),
                                                                  Collections.emptyList());
            }
            if(!anyAdded){
                return;
            }

            IntPredicate gtest = g -> g != boxid[0];
            for(Edge edge : model.getEdges(boxid[0])){
                if(NmtUtil.testGroups(edge.groups, gtest)){
                    result.accept(edge);
                }
            }
        }catch(CancellationException e){
            throw e;
        }catch(Throwable t){
            t.printStackTrace();
            //ignore
        }
    }

    /**
     * True only when both width and depth exceed 1E-6, whatever the height. For example, width 2
     * and depth 0 is not an area, and the caller then uses the edge test instead of the face test.
     */
    private static boolean isArea(AABox box){
        return !theUtil.eq0(box.getWidth(), 1E-6) && !theUtil.eq0(box.getDepth(), 1E-6);
    }

    /**
     * Tests whether an {@link AABox} partially contains the {@link Face}s of a
     * room. Partially containment means that the face's plane slices through
     * <code>bounds</code> so that the face is clipped by <code>bounds</code>.
     */
    private static boolean testAABoxPartiallyContainsRoom(AABox bounds, IEgressOccupiable room){
        // A one-element array lets the lambda record the hit. Throwing CancellationException on
        // the first face ends the scan at once, and getRoomFaces rethrows it so it is caught here.
        boolean[] result = new boolean[] { false };
        try{
            getRoomFaces(bounds, room, (f) -> {
                result[0] = true;
                throw new CancellationException();
            });
        }catch(CancellationException e){
            //good
        }
        return result[0];
    }

    /**
     * Same early-exit pattern as testAABoxPartiallyContainsRoom, but using box-cut edges. This
     * suits boxes that are not areas.
     */
    private static boolean testAABoxIntersectsRoom(AABox bounds, IEgressOccupiable room){
        boolean[] result = new boolean[] { false };
        try{
            getRoomLineSegs(bounds, room, (e) -> {
                result[0] = true;
                throw new CancellationException();
            });
        }catch(CancellationException e){
            //good
        }
        return result[0];
    }

    /**Validates exits in `md`.*/
    private static void validateExits(MerlinData md, Consumer<SimError> addError, ITaskProgress progress){
        // A connector counts as an exit unless it is a disabled AEgressComp. Behaviors are only
        // checked when no exit remains at all.
        Collection<IEgressConnector> exits = theUtil.filter(md.getAllExits(), d -> !(d instanceof AEgressComp) || ((AEgressComp)d).isEnabled());
        progress.setMessage(Intl.intl("Validating exits"));
        if(exits.isEmpty()){
            //hmm, no exits...
            Set<Behavior> closedBehaviors = new IdentityHashSet<>();
            // closedBehaviors is shared by the agent loop and the source loop, so a behavior used
            // by many occupants yields at most one error. Repeats and behaviors with no "go to any
            // exit" step return null, which the validate consumer discards.
            Function<Behavior, SimError> getBehaviorError = behavior -> {
                if(closedBehaviors.add(behavior)){
                    Optional<GotoExits> badExit = behavior.deepFlatten(GotoExits.class).stream().filter(GotoExits::isGotoAny).findFirst();
                    if(badExit.isPresent()){
                        return new SimError(SimError.Level.CRITICAL, 
                                            Intl.intl("Simulation requires at least one exit door."),
                                            Intl.intl("Create at least one exit door."), 
                                            badExit.get());
                    }
                }
                return null;
            };
            for(EgressAgent agent : md.agents.flatten(EgressAgent.class)){
                progress.check();
                Behavior behavior = agent.getBehavior();
                SimError error = getBehaviorError.apply(behavior);
                addError.accept(error);
            }
            for(OccSourceObj os : md.occSources.flatten(OccSourceObj.class)){
                progress.check();
                // The distinct behaviors of the source's behavior distribution; each is checked
                // through the same deduplicating function as the agents' behaviors.
                List<Behavior> behaviors = os.get(OccSourceObj.PROP_BEHAVIOR_DIST).getUnique(ArrayList.class);
                for(Behavior behavior : behaviors){
                    progress.check();
                    SimError error = getBehaviorError.apply(behavior);
                    addError.accept(error);
                }
            }
        }
    }

    /**
     * Reports occupants that use Social Distancing while Forced Separation is
     * enabled in the simulation parameters.
     */
    private static void validateSocialDistance(MerlinData md, Consumer<SimError> addError,
                    Param param, ITaskProgress progress){
        // Only checked when Forced Separation is on for this scenario's Param.
        if (param.force_separation) {
            progress.setMessage(Intl.intl("Validating social distance"));
            Set<IMerlinObj> badObjs = new LinkedIdentityHashSet<>();
            for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
                progress.check();
                OccProfile occProfile = agent.getProfile();
                // An agent is flagged when its profile's social-distance filter mode is not NONE.
                // The agent itself is blamed if the filter is set locally, otherwise the parent
                // profile it inherits from. The linked identity set removes repeats but keeps the
                // first-seen order.
                if(occProfile.getProperty(OccProfile.PROP_SOCIAL_DIST_FILTER).mode != ObjsFilter.Mode.NONE) {
                    if(occProfile.isDefinedLocally(OccProfile.PROP_SOCIAL_DIST_FILTER)) {
                        badObjs.add(agent);
                    }else {
                        badObjs.add(occProfile.getProfParent());
                    }
                }
            }

            // All flagged objects go into a single MODERATE error rather than one error per
            // object.
            if(!badObjs.isEmpty()) {
                addError.accept(new SimError(SimError.Level.MODERATE, 
                                             Intl.intl("Both Forced Separation and Social Distancing are enabled."),
                                             Intl.intl("Disable Forced Separation in the Simulation Parameters, or disable Social Distancing on affected Occupants."),
                                             badObjs));
            }
        }
    }

    /**@throws CancellationException If the user canceled the operation.*/
    private static void validateQueues(MerlinData md, Consumer<SimError> addError, ITaskProgress progress)
        throws CancellationException {
        progress.setMessage(Intl.intl("Validating queues"));
        // Gathers the queue steps of enabled occupants and sources. The set removes repeats, so a
        // behavior shared by many occupants is validated once.
        Set<GotoQueue> gotosToCheck = new HashSet<>();
        for(EgressAgent occ : MerlinUtil.getEnabledMembers(md, md.agents, EgressAgent.class, true)){
            progress.check();
            gotosToCheck.addAll(occ.getBehavior().deepFlatten(GotoQueue.class));
        }
        for(OccSourceObj src : MerlinUtil.getEnabledMembers(md, md.occSources, OccSourceObj.class, true)){
            progress.check();
            for(Behavior behavior : src.getAllBehaviors()){
                progress.check();
                gotosToCheck.addAll(behavior.deepFlatten(GotoQueue.class));
            }
        }
        for(GotoQueue gotoQ : gotosToCheck){
            progress.check();
            // An empty selection is reported as CRITICAL; the loop below then has nothing to check
            // for it.
            if(gotoQ.getQueues().isEmpty()){
                //an empty queue won't catch people
                addError.accept(new SimError(SimError.Level.CRITICAL, Intl.intl("No queues are selected."),
                                             Intl.intl("Specify queues to go to."), gotoQ));
            }
            //need to validate all queues this queue might contain
            Collection<QueueObject> needToTestQueues = gotoQ.getQueues();
            for(QueueObject qo : needToTestQueues){
                progress.check();
                // Each queue validates itself and reports through addError at CRITICAL level.
                qo.validate(md, SimError.Level.CRITICAL, addError);
            }
        }
    }

    /**@throws CancellationException If the user canceled the operation.*/
    private static void validateDestinations(MerlinApp app, MerlinData md,
                                             Consumer<SimError> addError, ITaskProgress progress)
        throws CancellationException {
        progress.setMessage(Intl.intl("Validating destinations"));
        Collection<EgressAgent> agents = md.agents.getDeepMembers(EgressAgent.class);
        // Reachability tests run on a pool sized by the engine's processor-thread setting. The
        // finally block shuts it down even when the checks are cancelled.
        ExecutorService runner = Executors.newFixedThreadPool(Engine.getNumProcThreads());
        try{
            // uniqueFutures makes each (component, destination) pair compute once, while futures
            // keeps one entry per object to blame. For example, two occupants in the same room
            // with the same first destination share one task but produce two entries, so each can
            // receive its own error.
            Map<Pair<IEgressComp, IDestination>, Future<IUnreachable>> uniqueFutures = new HashMap<>();
            List<Pair<IMerlinObj, Future<IUnreachable>>> futures = new ArrayList<>();
            //since computing the unreachables takes a while, run them on multiple threads in bulk
            Function<Pair<IEgressComp, IDestination>, Future<IUnreachable>> newFuture
                = key -> runner.submit(() -> key.v2.getUnreachable(key.v1));
            Consumer<Tuple3<IMerlinObj, IEgressComp, IDestination>> submitTest
                = t -> {
                    //test whether the destination is reachable from the component
                    Pair<IEgressComp, IDestination> key = new Pair<>(t.v2, t.v3);
                    Future<IUnreachable> future = uniqueFutures.computeIfAbsent(key, newFuture);
                    futures.add(new Pair<>(t.v1, future));
                };

            Map<Behavior, List<Pair<IDestinationAction, IDestination>>> behaviorDestMap = new LinkedIdentityHashMap<>();
            // Only behaviors referenced in the active scenario's dependency snapshot are examined,
            // so behaviors used by nobody are not tested.
            Set<Behavior> usedBehaviors = Dependencies.getObjReferences(md, MerlinDepSnapshot.ACTIVE_SCENARIO, Behavior.class, Predicates.alwaysTrue());
            for(Behavior behavior : usedBehaviors){
                progress.check();
                //find all destinations of behavior and verify that each one can be reached from the previous one
                List<Pair<IDestinationAction, IDestination>> dests = new ArrayList<>();
                for(IDestinationAction destAction : behavior.getMembers(IDestinationAction.class)){
                    dests.add(new Pair<>(destAction, destAction.getDestination()));
                }
                // Checks consecutive destinations. For [A, B, C] it tests that B can be reached
                // from A's exit components and C from B's. The last destination needs no successor
                // check.
                for(int m = 0; m < dests.size() - 1; m++){
                    progress.check();
                    Pair<IDestinationAction, IDestination> dest1 = dests.get(m);
                    //there is a destination after dest1, so we need dest1 to make this behavior work
                    Collection<? extends IEgressComp> exitComps;
                    // If the exit components cannot be computed, the remaining pairs of this
                    // behavior are skipped. Its destination list is still stored for the occupant
                    // checks below.
                    try{
                        exitComps = dest1.v2.getExitComponents();
                    }catch (Exception e) {
                        break;
                    }
                    if(exitComps.isEmpty()){
                        //bad destination, could not find exit component
                        addError.accept(new SimError(SimError.Level.CRITICAL, Intl.intl("Invalid destination."), "", behavior));
                    }else{
                        //if dest2 is NOT reachable from the exit components, then this behavior can't work
                        Pair<IDestinationAction, IDestination> dest2 = dests.get(m + 1);
                        for(IEgressComp exitComp : exitComps){
                            // The error is attached to the destination action when that action is
                            // itself a model object, otherwise to the whole behavior.
                            IMerlinObj source = dest1.v1 instanceof IMerlinObj ? (IMerlinObj)dest1.v1 : behavior;
                            submitTest.accept(new Tuple3<>(source, exitComp, dest2.v2));
                        }
                    }
                }
                behaviorDestMap.put(behavior, dests);
            }
            // For each enabled occupant, checks that its behavior's first destination can be
            // reached from the room it stands in.
            for(EgressAgent occ : agents){
                progress.check();
                if(!occ.isEnabled()){
                    //disabled objects cannot cause problems
                    continue;
                }
                IEgressOccupiable room = occ.getRoom();
                List<Pair<IDestinationAction, IDestination>> dests = behaviorDestMap.get(occ.getBehavior());
                if(dests.isEmpty()){
                    //no first destination - has to be a queue only behavior
                    continue;
                }
                IDestination firstDest = dests.get(0).v2;
                submitTest.accept(new Tuple3<>(occ, room, firstDest));
            }
            // Shared by both kinds of occupant source: queues a test from the given component to
            // the first destination of each behavior, skipping queue-only behaviors that have no
            // destination.
            TriConsumer<IMerlinObj, IEgressComp, Collection<Behavior>> addTests = (obj, comp, behaviors) -> {
                for(Behavior behavior : behaviors){
                    progress.check();
                    List<Pair<IDestinationAction, IDestination>> dests = behaviorDestMap.get(behavior);
                    if(dests.isEmpty()){
                        //no first destination - behavior must be a queue-only behavior
                        continue;
                    }
                    IDestination firstDest = dests.get(0).v2;
                    submitTest.accept(new Tuple3<>(obj, comp, firstDest));
                }
            };
            for(OccSourceObj os : md.occSources.flatten(OccSourceObj.class)){
                progress.check();
                if(!os.isEnabled()){
                    continue;
                }
                // A source tied to a component is tested from that component. Otherwise the rooms
                // it overlaps are found from its bounding box.
                IEgressComp comp = os.getComponent();
                List<Behavior> behaviors = os.get(OccSourceObj.PROP_BEHAVIOR_DIST).getUnique(ArrayList.class);
                if(comp != null){
                    addTests.accept(os, comp, behaviors);
                }else{
                    //find the rooms that `os` might intersect by getting its bounding box and locating
                    //any such rooms
                    AABox bounds = os.getGeom().getBoundingBox(new AABox());
                    IResult<? super IDisplayableGeomSrc> searchResult
                        = (geomSrc, containment) -> {
                            progress.check();
                            // Geometry that is not an occupiable room, or that does not allow
                            // occupants, cannot hold the source's occupants.
                            if(!(geomSrc instanceof IEgressOccupiable) || !((IEgressOccupiable)geomSrc).getOccupantsAllowed()){
                                //not an occupiable room
                                return;
                            }
                            IEgressOccupiable room = (IEgressOccupiable)geomSrc;
                            // A flat source (zero width or depth) cannot enclose room faces, so it
                            // is matched by box-cut edges. An area source needs a room face lying
                            // inside its box.
                            boolean isArea = isArea(bounds);
                            if((isArea && testAABoxPartiallyContainsRoom(bounds, room)) ||
                            	    (!isArea && testAABoxIntersectsRoom(bounds, room))){
                                //apparently, the occupant belongs in the room
                                addTests.accept(os, room, behaviors);
                            }
                        };
                    md.geomLocation.getLocator().find(new AABoxTest(bounds, 1E-6), searchResult, 1);
                }
            }
            // Results are collected in submission order. get() waits for each test, and any
            // non-null unreachable result becomes an error blamed on the entry's object. A task's
            // own failure is rethrown unchecked with its original cause.
            for(Pair<IMerlinObj, Future<IUnreachable>> entry : futures){
                progress.check();
                try{
                    IUnreachable result = entry.v2.get();
                    if(result != null){
                        addError.accept(result.getError(entry.v1));
                    }
                }catch(ExecutionException e){
                    throw new RuntimeException(e.getCause());
                }catch(InterruptedException e){
                    //oops, interrupted...
                    //ignore - we will retroactively call it a success I guess
                }
            }
            // Also forwards every error the application's error analysis already holds for each
            // agent, so they appear in the same report.
            for(EgressAgent occ : agents){
                progress.check();
                for(SimError err : app.getErrors().getErrors(occ)){
                    addError.accept(err);
                }
            }
        }finally{
            //cancel any further processing - we got what we came for!
            try{
                runner.shutdownNow();
            }catch(Throwable t){
                //ignore
                t.printStackTrace();
            }
        }
    }
    /**@throws CancellationException If the user canceled the operation.*/
    private static void validateBehaviors(MerlinData md, Consumer<SimError> addError,
                                          ITaskProgress progress){
        progress.setMessage(Intl.intl("Validating behaviors"));
        // Uses the same exit rule as validateExits: a connector counts unless it is a disabled
        // AEgressComp.
        Set<IEgressConnector> exits = theUtil.filter(md.getAllExits(), d -> !(d instanceof AEgressComp) || ((AEgressComp)d).isEnabled());
        for(GotoExits b : MerlinUtil.getEnabledMembers(md, md.behaviors.flatten(), GotoExits.class)){
            progress.check();
            //find any disconnected GotoExits behaviors
            if(!exits.containsAll(b.get(GotoExits.PROP_EXITS))){
                addError.accept(new SimError(SimError.Level.CRITICAL,
                                             Intl.intl("Invalid behavior detected in the model."),
                                             Intl.intl("Check behavior's exits"), b));
            }
        }
        //find any agents using null behaviors
        for(EgressAgent agent : MerlinUtil.getEnabledMembers(md, md.agents.flatten(), EgressAgent.class)){
            progress.check();
            Behavior behavior = agent.getBehavior();
            // A behavior whose domain is null is reported as invalid for each enabled agent using
            // it.
            if(behavior.getDomain() == null){
                addError.accept(new SimError(SimError.Level.CRITICAL,
                                             Intl.intl("Invalid behavior detected in the model."),
                                             Intl.intl("Reassign agent's behavior."), agent));
            }
        }
    }

    /**@throws CancellationException If the user canceled the operation.*/
    private static List<ScenarioSimError> validate(Window parent, MerlinApp app, MerlinData md,
                                                   Map<Scenario, Param> params)
        throws CancellationException {
        // Runs in the long-task progress dialog and returns every problem tagged with its
        // scenario. Progress is split first by scenario count and then into five equal steps, one
        // per check. Each scenario's checks run under a read lock while that scenario is
        // activated.
        TaskProgress progress = new TaskProgress();
        return MerlinUtil.execLongTaskNoThrow(parent, Intl.intl("Validating Model"), progress, () -> {
            List<ScenarioSimError> errors = new ArrayList<>();
            try(SplitProgress scenariosProg = progress.split(params.size())){
                ScenarioUtil.forEachScenarioActivated(md, params.keySet(), true,
                                                      (scenario, index, count, prevActive) -> {
                                                          // Tags each reported error with the current scenario
                                                          // and drops nulls, so checks may report "nothing" by
                                                          // passing null.
                                                          Consumer<SimError> addError = e -> {
                                                              if(e != null){
                                                                  errors.add(new ScenarioSimError(scenario, e));
                                                              }
                                                          };
                                                          try(MerlinData.ReadLock lock = md.lockRead();
                                                              SplitProgress checksProg = scenariosProg.split(5)){
                                                              checksProg.setParentMessage((curr, max) -> String
                                                                                                                .format(Intl
                                                                                                                                .intl("Validating scenario %1$d/%2$d"),
                                                                                                                        index +
                                                                                                                                1,
                                                                                                                        count));
                                                              // Lets a cancellation stop the work before each
                                                              // scenario's checks; the checks call progress.check
                                                              // themselves to stop mid-way.
                                                              scenariosProg.check();
                                                              // Each check is followed by incrementParent, which
                                                              // keeps the five-step split in step with the
                                                              // scenario's progress bar.
                                                              validateExits(md, addError, checksProg);
                                                              checksProg.incrementParent();
                                                              validateSocialDistance(md, addError, params.get(scenario), checksProg);
                                                              checksProg.incrementParent();
                                                              validateDestinations(app, md, addError, checksProg);
                                                              checksProg.incrementParent();
                                                              validateQueues(md, addError, checksProg);
                                                              checksProg.incrementParent();
                                                              validateBehaviors(md, addError, checksProg);
                                                              checksProg.incrementParent();
                                                          }
                                                          scenariosProg.incrementParent();
                                                          return true;
                                                      });
            }
            return errors;
        });
    }

    /**
     * Performs a quick check of error detectors and displays an error to the
     * user if any errors are found. Also checks FDS files.
     * 
     * @throws CancelledException
     *         If any errors were found.
     */
    public static void quickCheckForErrors(MerlinApp app, MerlinData md, Collection<Scenario> scenarios)
        throws CancelledException {
        // A scenario goes into at most one of these lists: critical if any error is CRITICAL,
        // otherwise moderate if it has any error at all.
        List<Scenario> criticalScenarios = new ArrayList<>();
        List<Scenario> moderateScenarios = new ArrayList<>();

        // Sorted sets list each problem file name once, even when several scenarios point to the
        // same file.
        Set<String> missingSMVFiles = new TreeSet<>();
        Set<String> missingFDSResultsFiles = new TreeSet<>();
        Set<String> invalidSMVPaths = new TreeSet<>();

        //check errors
        ScenarioUtil.forEachScenarioActivated(md, scenarios, true,
                                              (scenario, index, count, prevActive) -> {
                                                  //a previously active scenario already has its errors analyzed
                                                  ErrorAnalysis analysis = prevActive ? app.getErrors()
                                                                                      : new ErrorAnalysis(md,
                                                                                                          false);
                                                  if(analysis.streamDeepErrors(md)
                                                             .anyMatch(err -> err.level == SimError.Level.CRITICAL)){
                                                      criticalScenarios.add(scenario);
                                                  }else if(analysis.streamDeepErrors(md)
                                                                   .findAny()
                                                                   .isPresent()){
                                                      moderateScenarios.add(scenario);
                                                  }
                                                  // The result-file check runs only when FDS data is
                                                  // enabled. An unreadable file is first looked for in
                                                  // the guessed folder. A readable file that fails SMV
                                                  // parsing goes in the second set. A path the
                                                  // platform cannot parse goes in the third.
                                                  if(md.simParams.get(SimParams.SMV_DATA_ENABLE)){
                                                      String relSmv = md.simParams.get(SimParams.SMV_DATA_FILE_NAME);
                                                      try{
                                                          File f = MerlinUtil.resolveFile(md, relSmv).toFile();
                                                          if(!f.exists() || !f.canRead()){
                                                              if(!retryCheckingForResultsFiles(f, md.filename, md)){
                                                                  missingSMVFiles.add(relSmv);
                                                              }
                                                          }else if(!SmvParseUtil.isSmvValid(f)){
                                                              missingFDSResultsFiles.add(relSmv);
                                                          }
                                                      }catch(InvalidPathException e){
                                                          invalidSMVPaths.add(relSmv);
                                                      }

                                                  }
                                                  return true;
                                              });
        // Critical errors stop the run after one message listing the scenarios. Warnings let the
        // user continue; YES_OPTION and OK_OPTION share the same value, so Yes continues.
        if(!criticalScenarios.isEmpty()){
            String scenarioList = criticalScenarios.stream()
                                                   .map(NamedMerlinObj::getName)
                                                   .collect(Collectors.joining(", "));
            String msg = String.format(Intl
                                               .intl("The model contains errors in scenarios: %s. Activate the scenarios and expand the tree on the left to identify the errors."),
                                       scenarioList);
            JOptionPane.showMessageDialog(app.getActiveFrame(), msg, Intl.intl("Model Errors"), JOptionPane.ERROR_MESSAGE);

            throw new CancelledException();
        }else if(!moderateScenarios.isEmpty()){
            String scenarioList = moderateScenarios.stream()
                                                   .map(NamedMerlinObj::getName)
                                                   .collect(Collectors.joining(", "));
            String msg = String.format(Intl
                    .intl("The model contains warnings in scenarios: %s. Activate the scenarios and expand the tree on the left to identify the warnings.\nWould you like to ignore the warnings and continue?"), scenarioList);
            int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg,
                    Intl.intl("Model Problems"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if(option != JOptionPane.OK_OPTION){
                throw new CancelledException();
            }
        }
        Consumer<String> showSmvErr = message -> 
            JOptionPane.showMessageDialog(app.getActiveFrame(), message,
                    Intl.intl("Model Error"), JOptionPane.ERROR_MESSAGE);
        // Only the first non-empty category of file problems is reported, and each of them cancels
        // the run.
        if(!missingSMVFiles.isEmpty()){
            String msg = String.format(Intl
                                               .intl("FDS integration is enabled, but FDS output data not found:\n%s\n\nDisable FDS integration to continue."),
                                       String.join("\n", missingSMVFiles));
            showSmvErr.accept(msg);
            throw new CancelledException();
        }else if(!missingFDSResultsFiles.isEmpty()){
            String msg = String.format(Intl
                                               .intl("FDS integration is enabled, but FDS results files are missing:\n%s\n\nDisable FDS integration to continue."),
                                       String.join("\n", missingFDSResultsFiles));
            showSmvErr.accept(msg);
            throw new CancelledException();
        }else if(!invalidSMVPaths.isEmpty()){
            String msg = String.format(Intl
                .intl("FDS integration is enabled, but SMV paths are invalid:\n%s\n\nDisable FDS integration or fix paths to continue."),
                String.join("\n", invalidSMVPaths));
            showSmvErr.accept(msg);
            throw new CancelledException();
        }
    }
    

    /*
     * try to find the smv file in a folder next to the model file, named
     * after the model file with spaces replaced by "_" and without anything
     * after the first "."
     */
    private static boolean retryCheckingForResultsFiles(File smvFile, String pthFileName, MerlinData md) {
        // Guesses the results folder from the model file name. For model "/work/My Model.v2.pth"
        // the guess is "/work/My_Model/" plus the SMV file name, because spaces become underscores
        // and everything from the first dot on is dropped. A name with no dot gives false.
        File pthFile = new File(pthFileName);
        if(!pthFile.getParentFile().exists()) {
            return false;//cant do much if its a bad path to begin with...
        }
        final String smvFolderGuess = pthFile.getName().replace(" ", "_");
        //the path to the smv folder should be [pth folder]/[smv folder]
        int ix = smvFolderGuess.indexOf(".");
        if(ix == -1) {
            return false;
        }
        final String smvPathGuess = pthFile.getParent()+File.separator + smvFolderGuess.substring(0, ix) + File.separator+smvFile.getName();
        System.out.println("smv path guess: "+smvPathGuess);
        final File smvPathGuessFile = new File(smvPathGuess);
        // On success the guessed absolute path replaces the stored SMV file name in the model's
        // sim parameters, so later checks and the run use the found file.
        if(SmvParseUtil.isSmvValid(smvPathGuessFile)) {
            LOGGER.warning(String.format("Original SMV file path invalid, replacing with %s", smvPathGuess));
            md.simParams.set(SimParams.SMV_DATA_FILE_NAME, smvPathGuess);
            return true;
        }
        return false;
    }

    /**
     * Performs a more rigorous model check. This is more time-consuming than
     * the quick check. If any errors are reported, the user is shown them and
     * may be required to fix them before simulating.
     * 
     * @param parent
     *        The {@link Window} parent.
     * @param app
     *        The {@link MerlinApp}.
     * @param md
     *        The {@link MerlinData} model.
     * @param params
     *        The {@link Param}s for each {@link Scenario} being simulated in
     *        <code>md</code>.
     * @throws CancelledException
     *         If any errors are reported from the model, or the user canceled
     *         the operation.
     */
    public static void thoroughCheckForErrors(Window parent, MerlinApp app, MerlinData md,
                                              Map<Scenario, Param> params)
        throws CancelledException {
        // validate's unchecked cancellation becomes the checked CancelledException that the
        // callers propagate. Any reported error goes to validateErrors, which may also cancel.
        try{
            List<ScenarioSimError> errors = validate(parent, app, md, params);
            if(errors.isEmpty()){
                //good shape
                return;
            }
            validateErrors(app, md, errors);
        }catch(CancellationException e){
            throw new CancelledException(e);
        }
    }

    /**@throws CancelledException If the user canceled the operation.*/
    private static void validateErrors(MerlinApp app, MerlinData md,
                                       Collection<? extends ScenarioSimError> errors)
        throws CancelledException {
        if(errors.isEmpty()){
            //good shape
            return;
        }
        // When there are critical errors only those are shown, and moderate ones are hidden until
        // they are fixed. Errors of other levels are never shown here.
        Collection<? extends ScenarioSimError> criticalErrors = theUtil.filter(errors,
                                                                               e -> e.error.level == SimError.Level.CRITICAL);
        Collection<? extends ScenarioSimError> moderateErrors = theUtil.filter(errors,
                                                                               e -> e.error.level == SimError.Level.MODERATE);
        Collection<? extends ScenarioSimError> showErrors = !criticalErrors.isEmpty() ? criticalErrors
                                                                                      : moderateErrors;
        WarningReport<ScenarioSimError> report = new WarningReport<>(ScenarioSimError.class,
                                                                     new int[] { 3, 0, 1, 2 },
                                                                     new String[] { Intl.intl("Scenario"),
                                                                                    Intl.intl("Message"),
                                                                                    Intl.intl("How to Fix"),
                                                                                    Intl.intl("Components") },
                                                                     0);
        for(ScenarioSimError error : showErrors){
            report.addWarning(error);
        }
        // The dialog's YES button is relabelled as Investigate. Critical errors offer only
        // Investigate and Close; warnings also offer OK (relabelled Ignore) and Cancel.
        int investigateBtn = guiDialog.YES;
        WarningDlg<ScenarioSimError> dlg = new WarningDlg<>(app.getActiveFrame(),
                                                            !criticalErrors.isEmpty()
                                                                                     ? Intl
                                                                                           .intl("Model Errors")
                                                                                     : Intl
                                                                                           .intl("Model Warnings"),
                                                            !criticalErrors.isEmpty()
                                                                                     ? Intl.intl("The following errors must be fixed before continuing.")
                                                                                     : Intl.intl("The following issues might cause problems with the simulation. What would you like to do?"),
                                                            report,
                                                            !criticalErrors.isEmpty()
                                                                                     ? investigateBtn | guiDialog.CLOSE
                                                                                     : investigateBtn | guiDialog.OK | guiDialog.CANCEL
                                                                                                   | guiDialog.CLOSE,
                                                            !criticalErrors.isEmpty()
                                                                                     ? Severity.ERROR
                                                                                     : Severity.WARNING);
        final JButton resetToSelectedBtn = new JButton(Intl.intl("Show Selected Objects"));
        resetToSelectedBtn.setToolTipText(Intl.intl("Reset the view to the objects that may have caused the problems."));
        // Selecting the offending objects goes through a model operation wrapped in an undo group,
        // so the selection change can be undone.
        final Consumer<List<IMerlinObj>> selectObjs = objs -> {
            //this needs to support undo
            MerlinOp selOp = new AMerlinOp(){
                @Override
                public void run(MerlinApp app, MerlinData md){
                    try(MerlinData.WriteLock lock = md.lockWrite()){
                        Undo.begin(Intl.intl("Select Warning objects"));
                        Undo.insertUndoEntry_restoreSelection(md);
                        md.selection.set(objs);
                        Undo.end(md);
                    }
                }
            };
            UIHook.run(resetToSelectedBtn, "Select Warning Objects", selOp, 0);
        };
        // Selects the cause objects of the chosen rows and resets the view to them. It asks the
        // user to pick a row first, and shows a notice when the rows have no objects.
        resetToSelectedBtn.addActionListener(e -> {
            List<ScenarioSimError> warnings = dlg.getSelectedWarnings();
            if(warnings.isEmpty()){
                JOptionPane.showMessageDialog(dlg, Intl.intl("Select at least one row first."),
                                              Intl.intl("Select a Row"),
                                              JOptionPane.WARNING_MESSAGE);
                return;
            }
            //gather all objs
            List<IMerlinObj> objs = warnings.stream()
                                            .flatMap(se -> se.error.causeObjs.stream())
                                            .collect(Collectors.toList());
            if(objs.isEmpty()){
                JOptionPane.showMessageDialog(dlg,
                                              Intl.intl("There are no objects associated with the selected rows."),
                                              Intl.intl("No Objects"),
                                              JOptionPane.WARNING_MESSAGE);
                return;
            }

            //select objects
            selectObjs.accept(objs);

            //reset view
            ModelView mv = app.getModelView();
            mv.getResetViewToSelOp().run(UIHook.getComponent(e));
        });
        dlg.getActionPanel().add(resetToSelectedBtn, 0);//start on left
        resetToSelectedBtn.setVisible(false);

        final BiConsumer<Integer, String> changeBtnText = (i, text) -> {
            JButton btn = dlg.getButton(i);
            if(btn == null){
                return;
            }

            //if width stays exactly the same as before, the text does not update
            btn.setPreferredSize(null);
            btn.setText(text);
        };
        final BiConsumer<Integer, Boolean> setBtnVisible = (i, vis) -> {
            JButton btn = dlg.getButton(i);
            if(btn != null){
                btn.setVisible(vis);
            }
        };

        // The Close button stays hidden until the user chooses Investigate, where it becomes the
        // only remaining button apart from "Show Selected Objects".
        setBtnVisible.accept(guiDialog.CLOSE, false);
        if(criticalErrors.isEmpty()){
            //moderate errors
            dlg.getButton(guiDialog.OK).setText(Intl.intl("Ignore"));
            dlg.getButton(guiDialog.OK)
               .setToolTipText(Intl.intl("Ignore the errors and continue with the simulation."));
            dlg.getButton(guiDialog.CANCEL).setToolTipText(Intl.intl("Cancel the simulation."));
        }
        changeBtnText.accept(investigateBtn, Intl.intl("Investigate"));
        dlg.getButton(investigateBtn).setToolTipText(Intl.intl("Cancel the simulation and investigate errors."));

        //watch model for changes; remove any warnings from removed objects
        IEventObserver cancelObserver = events -> {
            IEventRecord<IMerlinObj> oevts = events.getEvents(IMerlinObj.class);
            if(oevts.hasRemovedObjs()){
                Set<IMerlinObj> removed = oevts.getRemovedObjs();
                dlg.removeIf(err -> err.error.causeObjs.stream().anyMatch(removed::contains));
            }
        };
        md.getEvents().addObserver(cancelObserver);

        // A secondary loop lets this method wait for the modeless dialog while events keep being
        // dispatched, so the user can edit the model. The loop ends when the window closes or
        // Investigate is chosen.
        EventQueue eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
        final SecondaryLoop waitLoop = eq.createSecondaryLoop();
        final boolean[] investigating = { false };
        // For warnings, leaving the run needs a confirmation. The dialog then switches to
        // investigate mode: only Close and "Show Selected Objects" remain, and choosing rows
        // selects their objects. Exiting the loop with investigating set makes this method cancel
        // while the dialog stays open.
        dlg.getButton(investigateBtn).addActionListener(e -> {
            if(criticalErrors.isEmpty()){
                //moderate errors
                //ask for confirmation
                int opt = JOptionPane
                                      .showConfirmDialog(dlg,
                                                         Intl.intl("Are you sure you want to cancel the simulation and investigate errors?"),
                                                         Intl.intl("Cancel Simulation?"), //title
                                                         JOptionPane.YES_NO_OPTION, //option configuration
                                                         JOptionPane.QUESTION_MESSAGE);//icon
                if(opt != JOptionPane.OK_OPTION){
                    //never mind
                    return;
                }
            }

            //show the buttons for investigating and hide the rest
            resetToSelectedBtn.setVisible(true);
            setBtnVisible.accept(guiDialog.CLOSE, true);

            setBtnVisible.accept(investigateBtn, false);
            setBtnVisible.accept(guiDialog.CANCEL, false);
            setBtnVisible.accept(guiDialog.OK, false);

            dlg.setMessage(Intl.intl("Investigate the following errors:"));
            dlg.getTable().getSelectionModel().addListSelectionListener(le -> {
                if(!le.getValueIsAdjusting()){
                    List<IMerlinObj> objs = dlg.getSelectedWarnings()
                                               .stream()
                                               .flatMap(se -> se.error.causeObjs.stream())
                                               .collect(Collectors.toList());

                    if(objs.isEmpty()){
                        return;
                    }

                    //select objects
                    selectObjs.accept(objs);
                }
            });
            investigating[0] = true;//remember to cancel so things don't get scheduled
            waitLoop.exit();
        });
        dlg.addWindowListener(new WindowAdapter(){
            @Override
            public void windowClosed(WindowEvent e){
                md.getEvents().removeObserver(cancelObserver);
                waitLoop.exit();
            }
        });
        dlg.doModeless();
        waitLoop.enter();

        int status = dlg.getStatus();
        // Continues only when the user pressed OK ("Ignore"), did not switch to
        // investigating, and there are no critical errors. Every other outcome cancels the run.
        if(!investigating[0] && status == guiDialog.OK && criticalErrors.isEmpty()){
            //continue
            return;
        }

        throw new CancelledException();
    }

    /**
     * Checks if an in-progress simulation is running and if so, shows a
     * warning to the user.
     * 
     * @param app
     *        The {@link MerlinApp}.
     * @throws CancelledException
     *         If a simulation is currently in progress.
     */
    public static void checkInProgress(MerlinApp app)
        throws CancelledException {
        // COUNT is raised only by the worker thread in run, so a second run is refused while any
        // simulation thread is active.
        if(COUNT.get() > 0){
            //simulation in progress
            guiDialog inProgressDlg = new guiDialog(app.getMainFrame(),
                                                    Intl.intl("Simulation In Progress"),
                                                    guiDialog.OK);
            guiLabel errorIcon = new guiLabel(UIManager.getIcon("OptionPane.errorIcon"));
            guiPanel contents = new guiPanel(new MigLayout());
            contents.add(errorIcon);
            guiLabel messageLabel = new guiLabel(Intl.intl("A simulation is already in progress."));
            contents.add(messageLabel);
            inProgressDlg.add(contents);

            inProgressDlg.doModal();
            throw new CancelledException();
        }
    }

    /**
     * Prepares the output directories and output data needed to simulate the
     * given {@link Scenario}s in <code>md</code>.
     * 
     * @param app
     *        The {@link MerlinApp}.
     * @param md
     *        The {@link MerlinData} in which to get the data.
     * @param scenarios
     *        The {@link Scenario}s within <code>md</code> to simulate.
     * @param preCheckCompleted
     *        Run once the quick checks have passed, before the model is
     *        validated. May be <code>null</code>.
     * @param debug
     *        Whether to simulate in debug mode.
     * @return The data used to create the engine of each scenario.
     * @throws CancelledException
     *         If the user canceled the preparation of files.
     */
    public static List<InfernoData> prepareEngines(MerlinApp app, MerlinData md,
                                                   Collection<Scenario> scenarios,
                                                   Runnable preCheckCompleted, boolean debug)
        throws CancelledException {
        // Model events are held for the whole preparation through the pause, which is released
        // when this try block exits, including on cancellation. The timer lambdas log each step
        // and how long it took.
        try(Events.EventPause pause = md.getEvents().openPause(false)){	
            theTimer timer = new theTimer();
            Consumer<String> profileBegin = message -> {
                LOGGER.info(message);
                timer.reset();
            };
            Runnable profileEnd = () -> {
                LOGGER.info(String.format("Done (%.2f s)", timer.curr()));
                timer.reset();
            };
            profileBegin.accept(intl("Checking errors..."));
            quickCheckForErrors(app, md, scenarios);
            profileEnd.run();

            // Output folders are derived from the model's file name, so an unsaved model has to be
            // saved first; declining the save cancels.
            if(md.filename == null){
                //must save file
                profileBegin.accept(intl("Saving model..."));
                if(!Save.saveToFile(app, md, false)){
                    throw new CancelledException();
                }
                profileEnd.run();
            }

            int modelScenarioCount = md.scenarios.flatten(Scenario.class).size();
            Map<Scenario, ScenarioOutputDir> outputDirs = new IdentityHashMap<>();
            // Resolves an output directory per scenario and retries until this succeeds. A path
            // failure clears the map and forces a save to a new location, and cancelling that save
            // ends preparation. With no scenarios the loop runs once.
            do{
                //gather output dirs
                try{
                    for(Scenario scenario : scenarios){
                        outputDirs.put(scenario, ScenarioUtil.getOutputDir(md.filename, scenario.getName(), modelScenarioCount));
                    }
                }catch(IOException e){
                    //failed to resolve path
                    //this is out of the ordinary, so just force save
                    JOptionPane.showMessageDialog(app.getActiveFrame(),
                                                  Intl.intl("Could not determine output file path. Try saving the model in a different location."),
                                                  Intl.intl("Error Creating Outputs"),
                                                  JOptionPane.ERROR_MESSAGE);
                    outputDirs.clear();
                    profileBegin.accept(intl("Saving model..."));
                    if(!Save.saveToFile(app, md, true)){
                        throw new CancelledException();
                    }
                    profileEnd.run();
                }
            }while(outputDirs.isEmpty() && !scenarios.isEmpty());

            //create output dirs
            profileBegin.accept(intl("Creating scenario output directories..."));
            for(ScenarioOutputDir outputDir : outputDirs.values()){
                File dir = outputDir.outputDirPath.toFile();
                // A regular file sitting where the folder or its parent should be, or a folder
                // that cannot be created, cancels preparation.
                if(dir.getParentFile().isFile() || dir.isFile()){
                    //very sneaky
                    throw new CancelledException();
                }else if(!dir.isDirectory() && !dir.mkdirs()){
                    throw new CancelledException();
                }
            }
            profileEnd.run();
            // Params are built in scenario order with each scenario activated, each pointing at
            // its own output folder and base name.
            Map<Scenario, Param> params = new LinkedIdentityHashMap<>();
            ScenarioUtil.forEachScenarioActivated(md, scenarios, false,
                                                  (scenario, index, count, prevActive) -> {
                                                      params.put(scenario, InfernoUtil.mkInfernoParam(app, md, outputDirs
                                                                                                             .get(scenario).outputDirPath
                                                                                                                                         .toFile(),
                                                                                          outputDirs.get(scenario).baseName
                                                                                                                           .toString(),
                                                                                          debug));
                                                      return true;
                                                  });

            // Collects every output file the Params would write that already exists. If there are
            // any, the user must agree to overwrite them before anything is written.
            List<File> efiles = getExistingFiles(params.values().stream().flatMap(p -> Arrays.stream(p.getOuputFiles())).toList());
            if(!efiles.isEmpty()){
                //some outputs already exist
                //ask first if ok to overwrite them
                String msg = intl("Existing output files will be overwritten.\nWould you like to continue?");

                int option = JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(), msg, intl("Overwrite Files?"),
                                                           JOptionPane.YES_NO_OPTION);
                if(option != JOptionPane.OK_OPTION){
                    throw new CancelledException();
                }
            }

            if(preCheckCompleted != null){
                preCheckCompleted.run();
            }

            //rigorous check for errors
            profileBegin.accept(intl("Validating model..."));
            thoroughCheckForErrors(app.getActiveFrame(), app, md, params);
            profileEnd.run();

            //ready for export
            //create kb for each sim
            profileBegin.accept(intl("Creating simulation data"));
            List<ScenarioSimError> errors = new ArrayList<>();
            AtomicReference<Exception> inputFileError = new AtomicReference<>();
            //with several scenarios, the kbs are serialized to files to reduce memory usage
            Map<Scenario, Supplier<KB>> kbs = new LinkedIdentityHashMap<>();
            TaskProgress progress = new TaskProgress();

            try{
                MerlinUtil.execLongTaskNoThrow(app.getActiveFrame(), intl("Preparing Simulator"), progress, () -> {
                    try(SplitProgress scenariosProg = progress.split(scenarios.size())){
                        ScenarioUtil.forEachScenarioActivated(md, scenarios, true,
                                                              (scenario, index, count, prevActive) -> {
                                                                  try(MerlinData.ReadLock lock = md.lockRead();
                                                                      SplitProgress stepsProg = scenariosProg.split(2)){
                                                                      stepsProg.setParentMessage((curr, max) -> String
                                                                                                                     .format(Intl
                                                                                                                                     .intl("Preparing scenario %1$d/%2$d"),
                                                                                                                             index +
                                                                                                                                     1,
                                                                                                                             count));
                                                                      scenariosProg.check();

                                                                      List<SimError> scenarioErrors = new ArrayList<>();
                                                                      InfernoUtil.KBInfo kbInfo = InfernoUtil.mkInfernoKB(md,
                                                                                                                          params
                                                                                                                                 .get(scenario),
                                                                                                                          scenarioErrors,
                                                                                                                          stepsProg);
                                                                      KB kb = kbInfo.kb;
                                                                      // Errors from building the KB are tagged with their
                                                                      // scenario and shown together by validateErrors
                                                                      // after all scenarios are prepared.
                                                                      errors.addAll(scenarioErrors.stream()
                                                                                                  .map(error -> new ScenarioSimError(scenario,
                                                                                                                                     error))
                                                                                                  .toList());
                                                                      stepsProg.incrementParent();
                                                                      if(scenarios.size() <= 1){
                                                                          //only need the one kb this soon
                                                                          kbs.put(scenario, () -> kb);
                                                                      }else{
                                                                          //serialize and save kb
                                                                          File file = outputDirs.get(scenario).getKBPath()
                                                                                                                           .toFile();
                                                                          try(FileOutputStream fos = new FileOutputStream(file);
                                                                              ObjectOutputStream oos = new ObjectOutputStream(fos);){
                                                                              oos.writeObject(kb);
                                                                              kbs.put(scenario,
                                                                                      //deserialize and delete kb when its time to run the sim
                                                                                      () -> {
                                                                                          KB loaded;
                                                                                          try(FileInputStream fis = new FileInputStream(file);
                                                                                              ObjectInputStream ois = new ObjectInputStream(fis);){
                                                                                              loaded = (KB)ois.readObject();
                                                                                          }catch(Exception e){
                                                                                              return null;
                                                                                          }
                                                                                          try{
                                                                                              file.delete();
                                                                                          }catch(Exception e){
                                                                                              //ignore - someone's messing with it
                                                                                          }
                                                                                          return loaded;
                                                                                      });
                                                                          }catch(IOException e){
                                                                              //keep it in memory instead
                                                                              kbs.put(scenario, () -> kb);
                                                                          }
                                                                      }
                                                                      // A missing KB is treated like a write failure. The
                                                                      // input-file error is recorded (a later failure
                                                                      // replaces an earlier one), and preparation of the
                                                                      // other scenarios goes on.
                                                                      try{
                                                                          if(kb == null){
                                                                              throw new IOException();
                                                                          }
                                                                          WriteMesh.writeInputFile(md,
                                                                                                   outputDirs.get(scenario).outputDirPath
                                                                                                                                          .toFile(),
                                                                                                   outputDirs.get(scenario).baseName
                                                                                                                                    .toString(),
                                                                                                   kbInfo, params
                                                                                                               .get(scenario),
                                                                                                   stepsProg);
                                                                      }catch(IOException e){
                                                                          inputFileError.set(e);
                                                                      }
                                                                      stepsProg.incrementParent();
                                                                  }
                                                                  scenariosProg.incrementParent();
                                                                  return true;
                                                              });
                    }
                    return null;
                });
            }catch(CancellationException e){
                throw new CancelledException(e);
            }

            profileEnd.run();

            //this will show errors
            validateErrors(app, md, errors);
            if(inputFileError.get() != null){
                guiUtil.showError(app, intl("File Error"), intl("Could not write input file."),
                                  inputFileError.get());
            }
            //generate function to create engine, which must be done on awt thread
            return scenarios.stream()
                            .map(scenario -> new InfernoData(outputDirs.get(scenario), dlg -> {
                                Supplier<Engine> createEngine = () -> finalizeEngine(dlg, kbs.get(scenario));
                                if(SwingUtilities.isEventDispatchThread()){
                                    return createEngine.get();
                                }else{
                                    AtomicReference<Engine> result = new AtomicReference<>();
                                    try{

                                        SwingUtilities.invokeAndWait(() -> {
                                            result.set(createEngine.get());
                                        });
                                    }catch(Throwable t){
                                        TeciLogging.log(LOGGER, t);
                                        return null;
                                    }
                                    return result.get();
                                }
                            }))
                            .toList();
        }//try-pause
    }

    /**
     * @return All the specified files that exist.
     */
    private static List<File> getExistingFiles(Collection<File> files){
        List<File> efiles = new ArrayList<>();
        for(File file : files){
            if(file.exists()){
                efiles.add(file);
            }
        }
        return efiles;
    }

    /**
     * Loads the KB (which for several scenarios reads and deletes its cache file), then
     * initializes it and builds the Engine in a progress dialog split into those two steps. A
     * missing KB, a failure or a user cancel returns null, which the run loop marks as ERROR.
     */
    private static Engine finalizeEngine(Window parent, Supplier<KB> loadKB){
        KB kb = loadKB.get();
        if(kb == null){
            LOGGER.severe(Intl.intl("Error: Could not load cached simulation state. Skipping this scenario."));
            return null;
        }
        try{
            TaskProgress progress = new TaskProgress();
            return MerlinUtil.execLongTask(parent, Intl.intl("Finalizing simulator"), progress, () -> {
                try(SplitProgress sprog = progress.split(2)){
                    kb.init(sprog);
                    sprog.incrementParent();
                    Engine engine = new Engine(kb, kb.getParams(), null);
                    sprog.incrementParent();
                    return engine;
                }
            });
        }catch(ExecutionException e){
            LOGGER.severe(Intl.intl("Error: Could not write results files."));
            return null;
        }catch(CancellationException e){
            //this will only occur if the user cancels it, so just ignore it
            return null;
        }
    }

    /**
     * Starts running the specified simulations in a separate thread. This
     * method uses <code>callback</code> to interact with the user and
     * <code>parent</code> as the owner of the dialogs shown while preparing
     * each simulation.
     * 
     * @param parent
     *        The parent {@link Window} used to run the simulation.
     * @param callback
     *        The {@link IRunCallback callback} used to tell the user about the
     *        simulation.
     * @param prefs
     *        The {@link TeciProps} used for defining properties of the
     *        simulation.
     * @param sims
     *        The simulations to sequentially run.
     * @return An {@link IRunApi} that can be used to manage the simulation
     *         before, during--and after--the simulation runs.
     */
    public static IRunApi run(Window parent, IRunCallback callback, TeciProps prefs,
                              Collection<? extends InfernoData> sims) {
        // The queue is a concurrent copy, so clearQueue on the Responder can empty it from another
        // thread while the worker polls it.
        Queue<InfernoData> infernos = new ConcurrentLinkedQueue<>(sims);
        Responder api = new Responder(infernos);
        // Worker thread: each queued scenario is run to the end before the next starts. COUNT is
        // raised for the thread's whole life and lowered in finally, even if a callback throws.
        final Thread t = new Thread(() -> {
            COUNT.incrementAndGet();
            try{
                int simCount = infernos.size();
                int currentSim = 0;
                // Run each simulation
                while(!infernos.isEmpty()) {
                    // Reports the count before polling. With three queued scenarios the callback
                    // sees 3, 2 and 1.
                    callback.setScenariosRemaining(infernos.size());
                    InfernoData infernoData = infernos.poll();
                    // The queue may have been cleared since the check above.
                    if(infernoData == null){
                        break;
                    }
                    api.setStatus(infernoData, ScenarioStatus.IN_PROGRESS);
                    Engine engine = infernoData.createEngine.apply(parent);
                    // A scenario whose engine could not be built still counts toward the progress
                    // index. It is marked ERROR and the loop moves on to the remaining scenarios.
                    if(engine == null){
                        //just try to continue - if some other scenarios were already run, it wouldn't be fair to not run the rest
                        currentSim++;
                        api.setStatus(infernoData, ScenarioStatus.ERROR);
                        api.setEngine(null);
                        callback.setState(RunState.SIM_NEXT);//to update overall progress bar
                        continue;
                    }
                    // The index passed is zero-based: the first scenario is reported as 0 of
                    // simCount.
                    callback.nextSim(infernoData.getOutputDir().getResultsFilePath().toString(),
                                     currentSim, simCount, engine);
                    currentSim++;
                    callback.setState(RunState.SIM_PRE);
                    api.setEngine(engine);
                    // Engine notifications are forwarded to the callback and turned into RunStates
                    // by RunCallbackUpdater.
                    engine.addObserver(new RunCallbackUpdater(callback));
                    engine.run(prefs);
                    // From here on out we're running concurrently with the sim
                    try {
                        // Blocks until the engine is done. A cancelled engine is marked CANCELED
                        // and does not trigger completed(). A missing file is logged as a cause
                        // chain, and other failures are passed to callback.report.
                        engine.waitUntilFinished(100);
                        if(!engine.wasCanceled()) {
                            callback.completed();
                            api.setStatus(infernoData, ScenarioStatus.COMPLETED);
                        } else {
                            api.setStatus(infernoData, ScenarioStatus.CANCELED);
                        }
                    } catch(FileNotFoundException e) {
                        LOGGER.severe(Intl.intl("The simulation cannot continue:"));
                        logExceptionChain(e);
                        api.setStatus(infernoData, ScenarioStatus.ERROR);
                    } catch(ExecutionException e) {
                        callback.report(e.getCause() != null ? e.getCause() : e);
                        api.setStatus(infernoData, ScenarioStatus.ERROR);
                    }
                    //final stuff
                    api.setEngine(null);
                    callback.setState(RunState.SIM_NEXT);
                }
                callback.finished();
                callback.setState(RunState.SIM_FINISHED);
            }finally{
                COUNT.decrementAndGet();
            }
        });
        // The thread is registered before it starts, so join on the returned api works
        // immediately.
        api.setSimThread(t);
        t.start();
        // Backgrounded
        return api;
    }
    
    /**Recursively logs an exception and its cause as severe, calling this on the returned cause.*/
    public static void logExceptionChain(Throwable t){
        // Logs one line per link of the cause chain. A RuntimeException caused by an IOException
        // logs "[RuntimeException] …" and then "[IOException] …".
        if(t != null){
            String message = String.format("[%s] %s", t.getClass().getSimpleName(), t.getMessage());
            LOGGER.severe(message);
            logExceptionChain(t.getCause());
        }
    }

    // Echoes written output to the dialog's log, line by line
    private static class RunDlgEchoStream extends FilterOutputStream {
        public final PrintStream out;
        public final RunSimDlg dlg;

        /**
         * Holds the characters of the current unfinished line; all access goes through the
         * synchronized methods.
         */
        private StringBuffer d_buffer;

        public RunDlgEchoStream(PrintStream consoleOut, RunSimDlg dlg) {
            super(consoleOut);
            this.out = consoleOut;
            this.dlg = dlg;
            d_buffer = new StringBuffer();
        }

        /**
         * Besides flushing the console stream, pushes any partial line to the dialog log so it
         * shows without waiting for a newline.
         */
        @Override
        public synchronized void flush() throws IOException {
            super.flush();
            if(0 < d_buffer.length()) {
                dlg.printToLog(d_buffer.toString());
                d_buffer.delete(0, d_buffer.length());
            }
        }

        /**
         * Each byte goes to the console stream unchanged. A newline sends the buffered line,
         * without the newline, to the dialog log; any other byte is appended to the buffer as a
         * char.
         */
        @Override
        public synchronized void write(int b) throws IOException {
            super.write(b);
            if(b == '\n') {
                dlg.printToLog(d_buffer.toString());
                d_buffer.delete(0, d_buffer.length());
            } else {
                d_buffer.append((char) b);
            }
        }
    }
    
    /**
     * Status codes of a {@link Scenario} in a simulation run.
     */
    public static enum ScenarioStatus {
        /**
         * desc is the text shown in the results picker. QUEUED is also what getStatus returns for
         * any scenario the worker has not reached.
         */
        QUEUED(Intl.intl("Not Started")),
        IN_PROGRESS(Intl.intl("In Progress")),
        COMPLETED(Intl.intl("Completed")),
        CANCELED(Intl.intl("Canceled")),
        ERROR(Intl.intl("Error"));
        
        public final String desc;
        ScenarioStatus(String desc){
            this.desc = desc;
        }
    }
    
    /**
     * One queued scenario: its output folder, which also keys its status in the Responder, and the
     * function that builds its Engine for a given parent window, which may return null.
     */
    public static class InfernoData{
        public final ScenarioOutputDir outputDir;
        public final Function<? super Window, Engine> createEngine;
        public InfernoData(ScenarioOutputDir outputDir, Function<? super Window, Engine> createEngine) {
            super();
            this.outputDir = outputDir;
            this.createEngine = createEngine;
        }
        public ScenarioOutputDir getOutputDir(){
            return outputDir;
        }
        
    }
    
    /**
     * Holds, in order, the object an error is blamed on, the component to start from and the
     * destination to reach, for the reachability tests in validateDestinations.
     */
    private static class Tuple3<T1, T2, T3>{
        public Tuple3(T1 v1, T2 v2, T3 v3) {
            super();
            this.v1 = v1;
            this.v2 = v2;
            this.v3 = v3;
        }
        public final T1 v1;
        public final T2 v2;
        public final T3 v3;
    }

    /**
     * The worker loop in run sets SIM_PRE, SIM_NEXT and SIM_FINISHED. RunCallbackUpdater maps
     * engine updates to SIM_RUNNING or SIM_PAUSED, and any other engine state to SIM_NEXT.
     */
    public enum RunState {
        SIM_PRE,
        SIM_RUNNING,
        SIM_PAUSED,
        SIM_FINISHED,
        SIM_NEXT;
    }
    
    /**
     * Called from the worker thread in run in this order per scenario: setScenariosRemaining,
     * nextSim, setState(SIM_PRE), engine updates, completed (only for an uncancelled finish) or
     * report, then setState(SIM_NEXT). After the last scenario come finished and
     * setState(SIM_FINISHED).
     */
    public interface IRunCallback{
        
        void setScenariosRemaining(int remaining);
        
        void nextSim(String resultsPath, int index, int total, Engine engine);
        
        void setState(RunState state);
        
        void update(IPropertySet meta);

        void report(Throwable t);

        void completed();
        
        void finished();
    }
    
    /**
     * Handle to a background run. Engine-level calls act on the engine currently running, and do
     * nothing when none is.
     */
    public interface IRunApi{
        void cancel();
        
        void pause();
        
        void resume();
        
        /**Attempts to stop the simulation allowing post-sim analysis and assessment.*/
        boolean stop();
        
        void showDebugView(Window parent);
        
        void clearQueue();
        
        ScenarioStatus getStatus(ScenarioOutputDir sim);
        
        /**
         * Blocks until the simulation has completed.
         * 
         * @param timeoutMS
         *        The number of milliseconds to wait before continuing
         *        regardless if the simulation is still running. Use zero to
         *        wait indefinitely.
         * @return Whether the simulation finished before the given
         *         <code>timeout</code> positive value.
         */
        boolean join(long timeoutMS);
    }
    
    private static class Responder implements IRunApi {
        /**
         * The engine now running, or null between scenarios. Every access is synchronized because
         * the worker thread sets it while the dialog calls the control methods.
         */
        private Engine d_inferno = null;
        private final Queue<InfernoData> d_infernos;
        /**
         * Keyed by identity of ScenarioOutputDir, so getStatus must be given the same instances
         * held by the InfernoData, as the results picker in run does.
         */
        private final Map<ScenarioOutputDir, ScenarioStatus> d_status = new IdentityHashMap<>();
        /**
         * A weak reference: once the ended worker thread has been collected, join reports it as
         * finished.
         */
        private WeakReference<Thread> d_simThread;

        public Responder(Queue<InfernoData> engines){
            d_infernos = engines;
        }
        
        private void setSimThread(Thread t){
            assert d_simThread == null;
            d_simThread = new WeakReference<>(t);
        }
        
        private synchronized void setEngine(Engine inferno) {
            d_inferno = inferno;
        }
        
        private synchronized void setStatus(InfernoData inferno, ScenarioStatus status){
            d_status.put(inferno.outputDir, status);
        }
        
        @Override
        public synchronized ScenarioStatus getStatus(ScenarioOutputDir sim){
            return d_status.getOrDefault(sim, ScenarioStatus.QUEUED);
        }

        @Override
        public boolean join(long timeoutMS){
            // Without a registered thread there is nothing to wait for; this only happens if
            // setSimThread was never called.
            if(d_simThread == null){
                assert false;
                return false;
            }
            try{
                Thread t = d_simThread.get();
                if(t == null){
                    return true;
                }
                t.join(timeoutMS);
                return !t.isAlive();
            }catch(InterruptedException e){
                TeciLogging.log(LOGGER, e);
                return false;
            }
        }

        @Override
        public synchronized void cancel(){
            if(d_inferno != null && !d_inferno.isFinished()){
                d_inferno.cancel();
            }
        }

        @Override
        public synchronized void showDebugView(Window parent){
            if(d_inferno != null){
                d_inferno.showVis();
            }
        }

        @Override
        public synchronized void pause(){
            if(d_inferno != null){
                d_inferno.pause();
            }
        }

        @Override
        public synchronized void resume(){
            if(d_inferno != null){
                d_inferno.resume();
            }
        }

        /**
         * Unlike cancel, stop schedules a snapshot before cancelling, so analysis of the partial
         * results stays possible. It returns false when no unfinished engine is running.
         */
        @Override
        public synchronized boolean stop(){
            if(d_inferno != null && !d_inferno.isFinished()){
                d_inferno.scheduleSnapshot();
                d_inferno.cancel();
                return true;
            }else{
                return false;
            }
        }
        
        /**
         * Deletes the serialized KB files of scenarios still waiting, then empties the queue. The
         * worker loop then ends after the current scenario.
         */
        public synchronized void clearQueue(){
            d_infernos.forEach(inferno -> inferno.outputDir.getKBPath().toFile().delete());
            d_infernos.clear();
        }
    }
    
    /**
     * Engine observer that passes each metadata update to the callback and then reports the
     * matching RunState.
     */
    private static class RunCallbackUpdater implements Observer{
        private IRunCallback d_callback;

        public RunCallbackUpdater(IRunCallback callback){
            d_callback = callback;
        }

        @Override
        public void update(Observable o, Object arg){
            assert o instanceof Engine;
            IPropertySet meta = (IPropertySet)arg;
            d_callback.update(meta);

            // Figure out what state this update was from
            RunState state;
            // Only RUNNING and PAUSED have their own states. Every other engine state is reported
            // as SIM_NEXT.
            switch(meta.get(Engine.META_STATE)) {
            case RUNNING:
                state = RunState.SIM_RUNNING;
                break;
            case PAUSED:
                state = RunState.SIM_PAUSED;
                break;
            default:
                state = RunState.SIM_NEXT;
                break;
            }
            d_callback.setState(state);
        }
    }
    
    /**
     * Checkbox list of scenarios for the run command. Rows show the scenario's name decorated with
     * the application's usual cell styling.
     */
    static class ScenarioChooserDialog extends ABooleanListDlg<Scenario>{
        private static final long serialVersionUID = 1L;
        
        protected ScenarioChooserDialog(Window parent, String title, String header, String desc){
            super(parent, title, header, desc, 8, false, 
                  new DefaultTableCellRenderer(){
                      private static final long serialVersionUID = 1L;

                      @Override
                      public Component getTableCellRendererComponent(JTable table, Object value,
                                                                     boolean isSelected, boolean hasFocus,
                                                                     int row, int column){
                          super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                          if(value instanceof Scenario s){
                              setText(s.getName());
                              
                              merlin.gui.guiUtil.decorateCellRenderer(MerlinApp.getAppData(), () -> {
                              }, value, this, isSelected, hasFocus, true, false);
                          }
                          return this;
                      }
                  });
        }
        
        @Override
        public String format(Scenario mobj){
            return mobj.getName();
        }
        
    }
    
    /**
     * Keeps the remembered run selection in step with the model: new scenarios are added to it and
     * deleted ones removed. It registers itself with the model's scenario events on construction.
     */
    public static class ScenarioRunObserver implements IEventObserver{
        private final MerlinData d_md;

        public ScenarioRunObserver(MerlinData md) {
            d_md = md;
            d_md.getEvents().addObserverInDomain(this, Scenario.class, true, true);
        }
        
        @Override
        public void update(Events events){
            /*Only track added/removed scenarios when the model was not reset/loaded/saved*/
            IEventRecord<MerlinData> modelRecord = events.getEvents(MerlinData.class);
            /*Model reset/load/save*/
            if(modelRecord.containsChange(MerlinData.MODEL_RESET) || modelRecord.containsChange(MerlinData.MODEL_LOADED) ||modelRecord.containsChange(MerlinData.MODEL_SAVED)) {
                return;
            }
            IEventRecord<Scenario> scenarioRecord = events.getEvents(Scenario.class);
            if(scenarioRecord.hasAddedObjs() || scenarioRecord.hasRemovedObjs()) {
                ActionProps props = d_md.actionProperties.getActionProps(ActionProps.KEY);
                if(props != null) {
                    // Works on a copy of the stored set, stores it back and announces the change,
                    // so listeners of the property are notified.
                    IdentityHashSet<Scenario> scenariosToRun = new IdentityHashSet<>(props.get(ActionProps.PROP_SCENARIOS));
                    scenariosToRun.removeAll(scenarioRecord.getRemovedObjs());
                    scenariosToRun.addAll(scenarioRecord.getAddedObjs());
                    props.set(ActionProps.PROP_SCENARIOS, scenariosToRun);
                    d_md.getEvents().changed(props, ActionProps.PROP_SCENARIOS);
                }
            }
        }
    }

    
    /**
     * Per-model settings of this action, stored in the model's action properties under KEY. Its
     * only property is the set of scenarios chosen for the last run, which defaults to empty.
     */
    public static class ActionProps extends RestorableProperties implements IDirectDependent<MerlinData>{
        private static final long serialVersionUID = 1L;
        public static final String KEY = "RunInferno.ActionProps";
        public static final Prop<Set<Scenario>> PROP_SCENARIOS = new Prop<Set<Scenario>>("RunInferno.SCENARIOS", Collections.emptySet());
        
        private static final PropertyDefs<ActionProps> PROPS;
        private static final DepCallback<MerlinData, ActionProps, Set<Scenario>, Scenario> SCENARIOS_CALLBACK;
        static{
            // The property definitions come from the public static props of this class. The
            // scenario set is registered as a weak dependency on Scenario objects so the
            // dependency system tracks the references.
            PROPS = new PropertyDefs<>(ActionProps.class, List.of(), IPropertySet.getAllDeclaredPublicStaticProps(ActionProps.class));
            SCENARIOS_CALLBACK = Dependencies.newDependencyInSet(PROP_SCENARIOS, DLink.WEAK, Scenario.class, null);
            PROPS.registerDependency(PROP_SCENARIOS, SCENARIOS_CALLBACK);
        }
        @Override
        public PropertyDefs<? extends ICompElement> getAllLocalProperties(){
            return PROPS;
        }
        public void takeDepSnapshot(DepList<MerlinData> deps){
            PROPS.takeDepSnapshot(this, deps);
        }
    }
}
