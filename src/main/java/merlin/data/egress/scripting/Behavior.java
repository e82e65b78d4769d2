package merlin.data.egress.scripting;

import merlin.data.NamedMerlinObj;

/** What occupants do, kept in the model's behaviors; an occupant takes one (EgressAgent.BEHAVIOR). */
public class Behavior extends NamedMerlinObj {
  private static final long serialVersionUID = 1L;

  public Behavior(String name) {
    super(name);
  }
}
