package merlin.data;

import java.io.Serializable;
import java.util.List;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioComposite;

/** The model: its groups of objects and its simulation parameters. */
public class MerlinData implements Serializable {
  private static final long serialVersionUID = 1L;

  public ScenarioComposite scenarios = new ScenarioComposite(Intl.intl("Scenarios"));
  public Composite<ICompElement> profiles = new Composite<>(Intl.intl("Profiles"));
  public Composite<ICompElement> agents = new Composite<>(Intl.intl("Occupants"));
  public Composite<ICompElement> floors = new Composite<>(Intl.intl("Floors"));
  public Composite<ICompElement> occSources = new Composite<>(Intl.intl("Occupant Sources"));
  public SimParams simParams = new SimParams();
  public final Hierarchy hierarchy = new Hierarchy();

  /** @param withDefaults whether the model starts with a default profile */
  public MerlinData(boolean withDefaults) {
    scenarios.add(new Scenario(Intl.intl("Default"), true));
    if (withDefaults) {
      profiles.add(new OccProfile(Intl.intl("Default")));
    }
    adopt();
  }

  /** The top-level groups. */
  public List<Composite<?>> getChildren() {
    return List.of(scenarios, profiles, floors, agents, occSources);
  }

  /** Takes over the whole content of another model. */
  public void loadFrom(MerlinData other) {
    scenarios = other.scenarios;
    profiles = other.profiles;
    agents = other.agents;
    floors = other.floors;
    occSources = other.occSources;
    simParams = other.simParams;
    adopt();
  }

  private void adopt() {
    getChildren().forEach(c -> c.setDomain(this));
    simParams.setDomain(this);
  }
}
