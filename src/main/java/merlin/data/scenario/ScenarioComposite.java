package merlin.data.scenario;

import merlin.data.Composite;

/** The model's scenarios, one of them active. */
public class ScenarioComposite extends Composite<Scenario> {
  private static final long serialVersionUID = 1L;
  /** Change key of the scenarios when another one becomes active. */
  public static final String ACTIVE = "active";
  private Scenario d_active;

  public ScenarioComposite(String name) {
    super(name);
  }

  public Scenario getDefault() {
    return flatten(Scenario.class, Scenario::isDefault).get(0);
  }

  /** The active scenario; the default one until another is set. */
  public Scenario getActive() {
    return d_active != null ? d_active : getDefault();
  }

  public void setActive(Scenario scenario) {
    d_active = scenario;
    if (getDomain() != null) {
      getDomain().getEvents().changed(this, ACTIVE);
    }
  }
}
