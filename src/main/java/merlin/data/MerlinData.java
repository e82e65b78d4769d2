package merlin.data;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import merlin.Intl;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.property.DisplayProp;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioComposite;
import merlin.data.tag.Tag;
import merlin.util.MerlinDepSnapshot;
import merlin.util.NameGenerator;

import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.gui.Mediator;
import thunderheadeng.util.Events;

/** The model: its groups of objects and its simulation parameters. */
public class MerlinData implements Serializable, Mediator {
  private static final long serialVersionUID = 1L;

  public ScenarioComposite scenarios = new ScenarioComposite(Intl.intl("Scenarios"));
  public Composite<ICompElement> profiles = new Composite<>(Intl.intl("Profiles"));
  public Composite<ICompElement> behaviors = new Composite<>(Intl.intl("Behaviors"));
  public Composite<ICompElement> agents = new EgressAgentComp(Intl.intl("Occupants"));
  public Composite<ICompElement> floors = new GeomComposite(Intl.intl("Floors"));
  public Composite<ICompElement> occSources = new OccSourceObj.OccSourceComp(Intl.intl("Occupant Sources"));
  public Composite<Tag> tags = new Composite<>(Intl.intl("Tags"));
  public Composite<ICompElement> occGroups = new Composite<>(Intl.intl("Movement Groups"));
  public Composite<ICompElement> occGroupTypes = new Composite<>(Intl.intl("Movement Group Templates"));
  /** Never empty: a profile may take any of them as its shape. */
  public Composite<ICompElement> vehicleShapes = newVehicleShapes();
  public SimParams simParams = new SimParams();
  /** What the commands remember from one use to the next, saved with the model. */
  public ActionProperties actionProperties = new ActionProperties();
  public final Hierarchy hierarchy = new Hierarchy(this);
  /** The model file, null until the model is saved or opened. */
  public String filename;

  // The state of the running program, not saved with the model.
  private final transient Events d_events = new Events();
  private final transient ReentrantReadWriteLock d_lock = new ReentrantReadWriteLock();
  private final transient Deque<Events.EventPause> d_pauses = new ArrayDeque<>();
  public final transient Selection selection = new Selection(this);
  /** Names the occupants that the user adds. */
  public final transient NameGenerator occNameGen = new NameGenerator(Intl.intl("Occ "));
  /** Finds the rooms by where they are. */
  public final transient GeomLocation geomLocation = new GeomLocation(this);

  /** Change key of the model when another model is loaded into it. */
  public static final String MODEL_LOADED = "modelLoaded";
  /** Change key of the model when it is emptied. */
  public static final String MODEL_RESET = "modelReset";
  /** Change key of the model when it is saved. */
  public static final String MODEL_SAVED = "modelSaved";
  /** The tags of a model object; any ICompElement may carry them. */
  public static final DisplayProp<Set<Tag>> TAGS = new DisplayProp<>("tags", Set.of(), Intl.intl("Tags"));

  public class ReadLock implements AutoCloseable {
    private ReadLock() {
      d_lock.readLock().lock();
    }

    @Override
    public void close() {
      d_lock.readLock().unlock();
    }
  }

  /** Changes made under the write lock reach the observers when it closes. */
  public class WriteLock implements AutoCloseable {
    private final Events.EventPause d_pause;

    private WriteLock() {
      d_lock.writeLock().lock();
      d_pause = d_events.openPause(false);
    }

    @Override
    public void close() {
      d_lock.writeLock().unlock();
      d_pause.close();
    }
  }

  /** @param withDefaults whether the model starts with a default profile */
  public MerlinData(boolean withDefaults) {
    scenarios.add(new Scenario(Intl.intl("Default"), true));
    if (withDefaults) {
      profiles.add(new OccProfile(Intl.intl("Default")));
    }
    adopt();
  }

  public ReadLock lockRead() {
    return new ReadLock();
  }

  public WriteLock lockWrite() {
    return new WriteLock();
  }

  public Events getEvents() {
    return d_events;
  }

  /** Holds the change events back until the matching resumeUpdates. */
  public void pauseUpdates() {
    d_pauses.push(d_events.openPause(false));
  }

  public void resumeUpdates() {
    d_pauses.pop().close();
  }

  /** The top-level groups. */
  public List<Composite<?>> getChildren() {
    return List.of(scenarios, profiles, behaviors, floors, agents, occSources, tags, occGroupTypes, occGroups, vehicleShapes);
  }

  /** The doors to the outside, enabled or not. */
  public Set<IEgressConnector> getAllExits() {
    return new LinkedHashSet<>(floors.flatten(EgressDoor.class, door -> door.getRoom2() == null));
  }

  /** The references between the model's objects, in its own values and in every scenario's. */
  public DepSnapshot<MerlinData> takeFullDependencySnapshot() {
    return new MerlinDepSnapshot(this, MerlinDepSnapshot.ALL_SCENARIOS);
  }

  /** Takes over the whole content of another model. */
  public void loadFrom(MerlinData other) {
    scenarios = other.scenarios;
    profiles = other.profiles;
    behaviors = other.behaviors != null ? other.behaviors : new Composite<>(Intl.intl("Behaviors"));
    agents = other.agents;
    floors = other.floors;
    occSources = other.occSources;
    tags = other.tags;
    // A model written before these groups existed holds none.
    occGroups = other.occGroups != null ? other.occGroups : new Composite<>(Intl.intl("Movement Groups"));
    occGroupTypes = other.occGroupTypes != null ? other.occGroupTypes : new Composite<>(Intl.intl("Movement Group Templates"));
    vehicleShapes = other.vehicleShapes != null ? other.vehicleShapes : newVehicleShapes();
    simParams = other.simParams;
    actionProperties = other.actionProperties;
    filename = other.filename;
    adopt();
    selection.clear();
    d_events.changed(this, MODEL_LOADED);
  }

  private static Composite<ICompElement> newVehicleShapes() {
    Composite<ICompElement> shapes = new Composite<>(Intl.intl("Vehicle Shapes"));
    shapes.add(new VehicleShape(Intl.intl("Wheelchair")));
    return shapes;
  }

  private void adopt() {
    getChildren().forEach(c -> c.setDomain(this));
    simParams.setDomain(this);
  }
}
