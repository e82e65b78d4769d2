package merlin.data.egress.scripting.attractors;

import merlin.data.NamedMerlinObj;

/** A trigger: a place that draws the occupants that respond to it (OccProfile.PROP_ATTRACTOR_RESTRICTIONS). */
public class Attractor extends NamedMerlinObj {
  private static final long serialVersionUID = 1L;

  public Attractor(String name) {
    super(name);
  }
}
