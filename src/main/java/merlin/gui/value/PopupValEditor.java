package merlin.gui.value;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import merlin.Intl;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.value.IValEditor;

/** Shows a summary of the value; clicking it edits the value in a dialog. */
public class PopupValEditor<T> extends HTMLBtn implements IValEditor<T>, Modifiable {
  private static final long serialVersionUID = 1L;

  /** A button, or a link. */
  public enum Mode {
    BUTTON, HTML
  }

  private final Class<T> d_type;
  private final String d_title;
  private final Supplier<? extends IValEditor<T>> d_factory;
  private final Function<T, String> d_formatter;
  private T d_value;
  private boolean d_modified;

  /** @param factory makes the editor the dialog shows, each time it opens */
  /** @param type the class of the values, which may be the raw class of a generic type */
  @SuppressWarnings("unchecked")
  public PopupValEditor(Mode mode, Class<? super T> type, String title, Supplier<? extends IValEditor<T>> factory, Function<T, String> formatter) {
    super("");
    d_type = (Class<T>) type;
    d_title = title;
    d_factory = factory;
    d_formatter = formatter;
    if (mode == Mode.HTML) {
      setBorderPainted(false);
      setContentAreaFilled(false);
    }
    addActionListener(e -> editValue());
  }

  /** Edits the value in the dialog; OK takes what the dialog holds. */
  public void editValue() {
    IValEditor<T> editor = d_factory.get();
    editor.setValue(d_value);
    guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), d_title, guiDialog.OK | guiDialog.CANCEL);
    dlg.getDialogPane().add(editor.getComponent());
    if (dlg.doModal() == guiDialog.OK) {
      T value = editor.commit(null);
      if (!Objects.equals(value, d_value)) {
        setValue(value);
        d_modified = true;
      }
    }
  }

  @Override
  public void setValue(T value) {
    T old = d_value;
    d_value = value;
    setText(value == null ? Intl.intl("&lt;mixed&gt;") : d_formatter.apply(value).replace("&", "&amp;").replace("<", "&lt;"));
    firePropertyChange("value", old, value);
  }

  @Override
  public T getValue() {
    return d_value;
  }

  @Override
  public <DomainT extends Mediator> T commit(DomainT domain) {
    d_modified = false;
    return d_value;
  }

  @Override
  public JComponent getComponent() {
    return this;
  }

  @Override
  public Class<T> getType() {
    return d_type;
  }

  @Override
  public boolean isModified() {
    return d_modified;
  }

  @Override
  public void setModified(boolean modified) {
    d_modified = modified;
  }
}
