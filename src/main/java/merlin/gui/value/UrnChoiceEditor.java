package merlin.gui.value;

import java.util.List;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;

/** A choice of one value among some, as an urn of that value; an urn of several shows its most likely value. */
public class UrnChoiceEditor<T> extends AValEditor<IUrn<T>> {
  private static final long serialVersionUID = 1L;
  private final guiComboBox<T> d_combo;

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public UrnChoiceEditor(List<T> choices) {
    super((Class) IUrn.class);
    d_combo = new guiComboBox<>(choices);
    d_combo.addItemListener(e -> updateValue());
    add(d_combo);
  }

  @Override
  protected void loadValue(IUrn<T> value) {
    d_combo.setSelectedItem(value == null ? null : UrnUtil.getDominant(value));
  }

  @Override
  protected IUrn<T> saveValue(Mediator mediator) {
    return d_combo.getSelectedItem() == null ? null : new Urn<>(d_combo.getSelectedItem());
  }
}
