// Stand-in for the maker's shared library (not available): the base of value editors that are panels.
package thunderheadeng.gui.value;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JComponent;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiPanel;

/**
 * Keeps the value: setValue shows it (loadValue), and each change of the controls registered with
 * registerEd reads it back (saveValue). Both tell the change as "value".
 */
public abstract class AValEditor<T> extends guiPanel implements IValEditor<T> {
    private static final long serialVersionUID = 1L;
    private final Class<T> d_type;
    private T d_value;

    /** The controls are laid out left to right, as a FlowLayout does, until a subclass lays them out otherwise. */
    protected AValEditor(Class<T> type) {
        super(new FlowLayout(FlowLayout.LEFT, 4, 0));
        d_type = type;
    }

    protected abstract void loadValue(T value);

    /** The value the controls hold; mediator is null except when committing. */
    protected abstract T saveValue(Mediator mediator);

    @Override
    public Class<T> getType() {
        return d_type;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public T getValue() {
        return d_value;
    }

    @Override
    public void setValue(T value) {
        T old = d_value;
        d_value = value;
        loadValue(value);
        firePropertyChange("value", old, value);
    }

    /** Reads the value back from the controls. */
    protected void updateValue() {
        T old = d_value;
        d_value = saveValue(null);
        firePropertyChange("value", old, d_value);
    }

    @Override
    public <DomainT extends Mediator> T commit(DomainT domain) {
        d_value = saveValue(domain);
        setModified(false);
        return d_value;
    }

    /** Reads the value back on each change of ed: a value editor, or a component that tells "value". */
    protected <E> E registerEd(E ed) {
        if (ed instanceof IValEditor<?> v) {
            v.addValueListener(e -> updateValue());
        } else {
            ((Component) ed).addPropertyChangeListener("value", e -> updateValue());
        }
        return ed;
    }
}
