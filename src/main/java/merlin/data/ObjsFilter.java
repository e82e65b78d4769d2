package merlin.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import merlin.Intl;

/** A choice of objects: none, all, or those listed (accepted), or all but those listed. */
public class ObjsFilter<T> implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum Mode {
    NONE(Intl.intl("None"), Intl.intl("No objects.")),
    ALL(Intl.intl("All"), Intl.intl("Every object.")),
    FROM_LIST(Intl.intl("From List"), Intl.intl("The objects listed, or all but those."));

    public final String name;
    public final String desc;

    Mode(String name, String desc) {
      this.name = name;
      this.desc = desc;
    }
  }

  public final Mode mode;
  /** In the list mode, whether the objects listed are the ones chosen, or the ones left out. */
  public final boolean accepted;
  public final List<T> objs;

  public ObjsFilter(Mode mode, boolean accepted, Collection<? extends T> objs) {
    this.mode = mode;
    this.accepted = accepted;
    this.objs = new ArrayList<>(objs);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ObjsFilter<?> f && mode == f.mode && accepted == f.accepted && new HashSet<>(objs).equals(new HashSet<>(f.objs));
  }

  @Override
  public int hashCode() {
    return Objects.hash(mode, accepted);
  }
}
