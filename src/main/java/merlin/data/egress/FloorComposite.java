package merlin.data.egress;

import merlin.data.Composite;
import merlin.data.ICompElement;

/** A floor: the rooms and doors at one level. */
public class FloorComposite extends Composite<ICompElement> {
  private static final long serialVersionUID = 1L;

  public FloorComposite(String name) {
    super(name);
  }
}
