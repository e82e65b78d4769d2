package merlin.data.property;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import merlin.data.MerlinData;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;

/** The properties of a class of objects, and how the references in their values are found. */
public class PropertyDefs<T> {
  private final Class<T> d_type;
  private final List<?> d_parents;
  private final List<Prop<?>> d_props;
  private final Map<Prop<?>,DepCallback<MerlinData,? super T,?,?>> d_deps = new LinkedHashMap<>();

  /** @param parents the PropertyDefs of the classes it extends */
  public PropertyDefs(Class<T> type, List<?> parents, Collection<Prop<?>> props) {
    d_type = type;
    d_parents = parents;
    d_props = List.copyOf(props);
  }

  /** @param prop one of the properties given */
  public <V> void registerDependency(Prop<V> prop, DepCallback<MerlinData,? super T,V,?> callback) {
    if (!d_props.contains(prop)) {
      throw new IllegalArgumentException(prop + " is not a property of " + d_type.getName());
    }
    d_deps.put(prop, callback);
  }

  /** Adds to deps the references that obj's values hold. */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void takeDepSnapshot(T obj, DepList<MerlinData> deps) {
    for (Object parent : d_parents) {
      ((PropertyDefs) parent).takeDepSnapshot(obj, deps);
    }
    d_deps.forEach((prop, cb) -> ((DepCallback) cb).addDependencies(d_type.cast(obj), ((IPropertySet) obj).get(prop), deps));
  }
}
