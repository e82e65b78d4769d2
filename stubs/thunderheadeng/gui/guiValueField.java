// Stand-in for the maker's shared library (not available): a value field that also takes words that stand for values.
package thunderheadeng.gui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** A special value is a text, such as "none", that the field shows for a value and reads back as it. */
public abstract class guiValueField<T> extends ValueField<T> {
    private static final long serialVersionUID = 1L;
    private final Map<String, T> d_special = new LinkedHashMap<>();

    public void addSpecialValue(String text, T value) {
        d_special.put(text, value);
    }

    public void removeSpecialValue(String text) {
        d_special.remove(text);
    }

    @Override
    public T getValue() {
        String text = getText().trim();
        return d_special.containsKey(text) ? d_special.get(text) : super.getValue();
    }

    @Override
    public void setValue(T value) {
        String text = d_special.entrySet().stream().filter(e -> Objects.equals(e.getValue(), value)).map(Map.Entry::getKey).findFirst().orElse(null);
        if (text != null) {
            setText(text);
        } else {
            super.setValue(value);
        }
    }
}
