// Stand-in for the maker's shared library (not available): an editor of one value, laid out in a form.
package thunderheadeng.gui.value;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;

/** A change of the value is told as the property change "value" of the editor's component. */
public interface IValEditor<T> {
    /** Whether the editor shows a value of several objects that differ (as mixed) itself. */
    default boolean isLive() {
        return true;
    }

    /** The text shown for a value that the editor cannot show itself. */
    default String formatNonLiveValue() {
        return "";
    }

    /** The value as entered; domain is the model, for values that need objects of it. */
    <DomainT extends Mediator> T commit(DomainT domain);

    /** Adds the editor to the row being built, as one cell. */
    default void add(GridBagHelper gb) {
        gb.add(getComponent(), 1.0);
    }

    JComponent getComponent();

    Class<T> getType();

    void setValue(T value);

    T getValue();

    default void addValueListener(PropertyChangeListener l) {
        getComponent().addPropertyChangeListener("value", l);
    }
}
