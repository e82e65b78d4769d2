package merlin.data;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/** Where each object stands in the model's tree of groups. */
public class Hierarchy implements Serializable {
  private static final long serialVersionUID = 1L;
  private final MerlinData d_md;

  Hierarchy(MerlinData md) {
    d_md = md;
  }

  /** The group that holds obj; null for the top-level groups and for what is not in the model. */
  public Object getParent(Object obj) {
    Object[] path = getPath(obj, d_md, false);
    return path.length > 1 ? path[path.length - 2] : null;
  }

  public List<?> getChildren(Object obj) {
    return obj instanceof Composite<?> c ? c.getMembers() : obj == d_md ? d_md.getChildren() : List.of();
  }

  public int getNumChildren(Object obj) {
    return getChildren(obj).size();
  }

  /**
   * The groups from the top of the model down to node, node included; the model itself first when
   * includeModel is set. Empty when node is not in the model.
   */
  public Object[] getPath(Object node, MerlinData md, boolean includeModel) {
    Deque<Object> path = new ArrayDeque<>();
    for (Object root : md.getChildren()) {
      if (find(root, node, path)) {
        if (includeModel) {
          path.addFirst(md);
        }
        return path.toArray();
      }
    }
    return new Object[0];
  }

  private static boolean find(Object from, Object node, Deque<Object> path) {
    path.addLast(from);
    if (from == node) {
      return true;
    }
    if (from instanceof Composite<?> c) {
      for (Object m : c.getMembers()) {
        if (find(m, node, path)) {
          return true;
        }
      }
    }
    path.removeLast();
    return false;
  }
}
