// Stand-in for the maker's shared library (not available): an editor of one value, laid out in a form.
package thunderheadeng.gui.value;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;

/** A change of the value is told as the property change "value" of the editor's component. */
public interface IValEditor<T> {
    /** Whether the editor shows a value of several objects that differ (as mixed) itself. */
    boolean isLive();

    /** The text shown for a value that the editor cannot show itself. */
    String formatNonLiveValue();

    /** The value as entered; domain is the model, for values that need objects of it. */
    <DomainT extends Mediator> T commit(DomainT domain);

    /** Adds the editor to the row being built. */
    void add(GridBagHelper gb);

    JComponent getComponent();

    Class<T> getType();

    void setValue(T value);

    T getValue();

    default void addValueListener(PropertyChangeListener l) {
        getComponent().addPropertyChangeListener("value", l);
    }
}
