package merlin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.theUtil;

/** The objects selected in the model, shared by the program's views and actions. */
public class Selection {
  /** Change key of the selection. */
  public static final String CHANGED = "selection";

  private final MerlinData d_md;
  private final LinkedHashSet<Object> d_selected = new LinkedHashSet<>();

  Selection(MerlinData md) {
    d_md = md;
  }

  public boolean isEmpty() {
    return d_selected.isEmpty();
  }

  public boolean isSelected(Object obj) {
    return d_selected.contains(obj);
  }

  /** A copy of the selected objects of the given type. */
  public <T> List<T> getSelected(Class<T> type) {
    return new ArrayList<>(theUtil.filter(d_selected, type));
  }

  /** The selected objects of the given type, and those inside selected groups. */
  public <T> IFilteredCollection<T> flatten(Class<T> type) {
    List<Object> all = new ArrayList<>();
    for (Object obj : d_selected) {
      all.add(obj);
      if (obj instanceof Composite<?> c) {
        all.addAll(c.flatten(Object.class));
      }
    }
    return theUtil.filter(new LinkedHashSet<>(all), type);
  }

  public boolean isDeepEmpty(Class<?> type) {
    return flatten(type).isEmpty();
  }

  public void set(Collection<?> objs) {
    d_selected.clear();
    d_selected.addAll(objs);
    d_md.getEvents().changed(this, CHANGED);
  }

  public void selectAll(Collection<?> objs) {
    d_selected.addAll(objs);
    d_md.getEvents().changed(this, CHANGED);
  }

  public void clear() {
    set(List.of());
  }
}
