package merlin.data.scenario;

import java.awt.Color;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.IDisplayProp;

import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Property;

/**
 * A variant of the model. The default scenario is the model as it stands; any other keeps its own
 * values for the properties it customizes.
 */
public class Scenario extends NamedMerlinObj {
  private static final long serialVersionUID = 1L;
  /** The colour that marks, while the scenario is active, the properties it customizes. */
  public static final DisplayProp<Color> PROP_COLOR = new DisplayProp<>("color", new Color(255, 140, 0), Intl.intl("Color"));

  private final boolean d_default;
  private final LinkedHashMap<ICompElement,LinkedHashMap<Prop<?>,Object>> d_values = new LinkedHashMap<>();

  public Scenario(String name, boolean isDefault) {
    super(name);
    d_default = isDefault;
  }

  public boolean isDefault() {
    return d_default;
  }

  public Color getColor() {
    return get(PROP_COLOR);
  }

  public Collection<ICompElement> getCustomizedObjects() {
    return d_values.keySet();
  }

  /** The customized properties of obj, each with its value. */
  public Stream<Pair<?,?>> streamCustomVals(ICompElement obj) {
    return d_values.getOrDefault(obj, new LinkedHashMap<>()).entrySet().stream().map(e -> new Pair<>(e.getKey(), e.getValue()));
  }

  public <T> void setCustomVal(ICompElement obj, Prop<T> prop, T value) {
    d_values.computeIfAbsent(obj, o -> new LinkedHashMap<>()).put(prop, value);
  }

  /** obj takes again the value that it holds itself for prop. */
  public void removeCustomVal(ICompElement obj, Prop<?> prop) {
    Map<Prop<?>,Object> values = d_values.get(obj);
    if (values != null) {
      values.remove(prop);
      if (values.isEmpty()) {
        d_values.remove(obj);
      }
    }
  }

  /** The value of prop of obj in this scenario; unsupported when obj has no such property. */
  public Property<?> getObjValue(ICompElement obj, IDisplayProp<?> prop) {
    if (!(obj instanceof AMerlinObj o) || !ScenarioUtil.getSortedAvailableDisplayProps(obj).contains(prop)) {
      return Property.unsupported();
    }
    Prop<?> key = prop.asProp();
    if (isCustomized(obj, key)) {
      return Property.of(getCustomVal(obj, key));
    }
    return Property.of(o.getLocalValues().containsKey(key) ? o.getLocalValues().get(key) : key.defVal);
  }

  public boolean isCustomized(ICompElement obj, Prop<?> prop) {
    Map<Prop<?>,Object> values = d_values.get(obj);
    return values != null && values.containsKey(prop);
  }

  @SuppressWarnings("unchecked")
  public <T> T getCustomVal(ICompElement obj, Prop<T> prop) {
    return (T) d_values.get(obj).get(prop);
  }
}
