package merlin.data;

import java.io.Serializable;

/** Which objects a setting applies to. */
public class ObjsFilter implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum Mode {
    /** No objects. */
    NONE,
    /** Every object. */
    ALL
  }

  public final Mode mode;

  public ObjsFilter(Mode mode) {
    this.mode = mode;
  }
}
