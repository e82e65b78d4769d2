package merlin.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import merlin.Intl;
import merlin.util.MerlinUtil;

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

  /** The choice in words, its list cut to about maxLen characters. */
  public String format(int maxLen) {
    if (mode != Mode.FROM_LIST) {
      return mode.name;
    }
    String list = String.join(", ", objs.stream().map(MerlinUtil::getName).toList());
    if (list.length() > maxLen) {
      list = list.substring(0, Math.max(0, maxLen - 3)) + "...";
    }
    return String.format(accepted ? Intl.intl("Only: %s") : Intl.intl("All but: %s"), list);
  }

  @Override
  public String toString() {
    return format(Integer.MAX_VALUE);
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
