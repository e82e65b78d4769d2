package merlin.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import merlin.data.property.IDisplayProp;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;

import thunderheadeng.util.IPropertySet;

/**
 * A model object with its own property values. A property it has no value for has the key's
 * default, and the active scenario's customized values come first.
 */
public abstract class AMerlinObj implements ICompElement, IPropertySet {
  private static final long serialVersionUID = 1L;
  private static final AtomicInteger NEXT_HASH = new AtomicInteger();

  // Saved with the model, so hash-ordered sets of model objects iterate the same way each time a
  // model file is read, and random draws over them repeat.
  private final int d_hash = NEXT_HASH.incrementAndGet();
  private MerlinData d_domain;
  private final LinkedHashMap<Prop<?>,Object> d_props = new LinkedHashMap<>();

  public MerlinData getDomain() {
    return d_domain;
  }

  void setDomain(MerlinData md) {
    d_domain = md;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T get(Prop<T> prop) {
    Scenario active = d_domain == null ? null : d_domain.scenarios.getActive();
    if (active != null && active.isCustomized(this, prop)) {
      return active.getCustomVal(this, prop);
    }
    return d_props.containsKey(prop) ? (T) d_props.get(prop) : prop.defVal;
  }

  @Override
  public <T> Optional<T> getProp(Prop<T> prop) {
    return holds(prop) ? Optional.ofNullable(get(prop)) : Optional.empty();
  }

  /** Whether the object holds a value of prop itself, or the active scenario gives it one. */
  public boolean holds(Prop<?> prop) {
    Scenario active = d_domain == null ? null : d_domain.scenarios.getActive();
    return d_props.containsKey(prop) || active != null && active.isCustomized(this, prop);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getSupportedValue(Prop<T> prop) {
    return supports(prop) ? get(prop) : (T) NOT_SUPPORTED;
  }

  /** Whether the object has the property: one of the public constants of its class. */
  protected boolean supports(Prop<?> prop) {
    return ScenarioUtil.getSortedAvailableDisplayProps(this).stream().anyMatch(p -> p.asProp().equals(prop));
  }

  /** Sets the object's own value, or the active scenario's when it customizes prop. */
  public <T> void set(Prop<T> prop, T value) {
    Scenario active = d_domain == null ? null : d_domain.scenarios.getActive();
    if (active != null && active.isCustomized(this, prop)) {
      active.setCustomVal(this, prop, value);
    } else {
      d_props.put(prop, value);
    }
    if (d_domain != null) {
      d_domain.getEvents().changed(this, prop);
    }
  }

  /** As set, for a value known only to be of the property's type. */
  @SuppressWarnings("unchecked")
  public void setProperty(Prop<?> prop, Object value) {
    set((Prop<Object>) prop, value);
  }

  /** Replaces the values this object holds itself. */
  public void setLocalValues(Map<Prop<?>,Object> values) {
    Set<Prop<?>> changed = new LinkedHashSet<>(d_props.keySet());
    changed.addAll(values.keySet());
    d_props.clear();
    d_props.putAll(values);
    if (d_domain != null) {
      changed.forEach(p -> d_domain.getEvents().changed(this, p));
    }
  }

  /** The values this object holds itself, whatever the scenarios customize. */
  public Map<Prop<?>,Object> getLocalValues() {
    return Collections.unmodifiableMap(d_props);
  }

  @Override
  public <T> T getProperty(IDisplayProp<T> prop) {
    return get(prop.asProp());
  }

  @Override
  public <T> void setProp(Prop<T> prop, T value) {
    set(prop, value);
  }

  @Override
  public int hashCode() {
    return d_hash;
  }
}
