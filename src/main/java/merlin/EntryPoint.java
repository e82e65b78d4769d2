package merlin;

import java.util.function.Function;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/**
 * What the program does with one type of model object: where objects of the type live, what they
 * are called, and how they are deleted.
 */
public class EntryPoint<T> {
  private final Class<?> d_type;
  private final String d_category;
  private final Function<MerlinData,Composite<? extends ICompElement>> d_root;

  /** @param root the group that holds every object of the type, null for none */
  EntryPoint(Class<?> type, String category, Function<MerlinData,Composite<? extends ICompElement>> root) {
    d_type = type;
    d_category = category;
    d_root = root;
  }

  boolean isFor(Object obj) {
    return d_type.isInstance(obj);
  }

  boolean isForType(Class<?> type) {
    return d_type.isAssignableFrom(type);
  }

  /** Whether obj is listed among the objects that refer to others. */
  public boolean canShowInReferencingLists(MerlinData md, T obj) {
    return true;
  }

  /** The group below which objects of the type stand; null when there is none. */
  public Composite<? extends ICompElement> getRootComposite(MerlinData md) {
    return d_root.apply(md);
  }

  public String getCategoryName(MerlinData md, T obj) {
    return d_category;
  }

  /** Whether obj, a group, goes when a deletion leaves it empty. */
  public boolean isAutoDeleteGroup(MerlinData md, T obj) {
    return false;
  }

  public boolean isDeleteUndoable(MerlinData md, T obj) {
    return true;
  }

  /** Why obj cannot be deleted, null when it can: the top-level groups cannot. */
  public Exception getDeletionErr(MerlinData md, T obj) {
    return md.getChildren().contains(obj) ? new Exception(Intl.intl("The top-level groups cannot be deleted.")) : null;
  }

  /** The type that an object standing in for obj must have. */
  @SuppressWarnings("unchecked")
  public Class<? super T> getDomainRequiredType(MerlinData md, T obj) {
    return (Class<? super T>) d_type;
  }

  /** Whether obj keeps its place among its group's members when a deletion is undone. */
  public boolean isIndexed(MerlinData md, T obj) {
    return true;
  }

  /** Takes obj out of the group that holds it. */
  public void delete(MerlinData md, T obj) {
    ((Composite<?>) md.hierarchy.getParent(obj)).remove(obj);
  }
}
