package merlin.gui.value;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;

/** One value, edited with an editor of urns: the value shows as the urn of it alone, an urn reads as its most likely value. */
public class UrnValueEditor<T> extends AValEditor<T> {
  private static final long serialVersionUID = 1L;
  private final IValEditor<IUrn<T>> d_urnEditor;

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public UrnValueEditor(IValEditor<IUrn<T>> urnEditor) {
    super((Class) Object.class);
    d_urnEditor = registerEd(urnEditor);
    add(urnEditor.getComponent());
  }

  @Override
  protected void loadValue(T value) {
    d_urnEditor.setValue(value == null ? null : new Urn<>(value));
  }

  @Override
  protected T saveValue(Mediator mediator) {
    IUrn<T> urn = d_urnEditor.getValue();
    return urn == null ? null : UrnUtil.getDominant(urn);
  }
}
