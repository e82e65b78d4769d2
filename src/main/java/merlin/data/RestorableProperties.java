package merlin.data;

import merlin.data.property.PropertyDefs;

/** Properties that are saved with the model and read back in a later session. */
public abstract class RestorableProperties extends AMerlinObj {
  private static final long serialVersionUID = 1L;

  /** The properties of the class and the references they hold. */
  public abstract PropertyDefs<? extends ICompElement> getAllLocalProperties();
}
