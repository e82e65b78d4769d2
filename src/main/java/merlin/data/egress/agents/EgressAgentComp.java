/*
 * A named composite that groups the model's occupants; it only passes its name to the base
 * composite and adds nothing else.
 */
package merlin.data.egress.agents;

import merlin.data.Composite;
import merlin.data.ICompElement;

/** The model's group of occupants. */
public class EgressAgentComp extends Composite<ICompElement> {
  private static final long serialVersionUID = 1L;

  public EgressAgentComp(String name) {
    super(name);
  }
}
