package merlin.data.egress.scripting;

import java.util.List;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

/** What occupants do: its actions, in the order they take them; an occupant takes one (EgressAgent.BEHAVIOR). */
public class Behavior extends Composite<ICompElement> {
  private static final long serialVersionUID = 1L;

  /** The behavior of occupants given none: go to any exit. It belongs to no model. */
  public static final Behavior GOTO_ANY_EXIT = new Behavior(Intl.intl("Goto Any Exit"));
  static {
    GOTO_ANY_EXIT.add(new GotoExits(Intl.intl("Goto Any Exit")));
  }

  public Behavior(String name) {
    super(name);
  }

  /** The objects of the type among the actions, at any depth. */
  public <T> List<T> deepFlatten(Class<T> type) {
    return flatten(type);
  }
}
