/*
 * Edits an urn of avatars with a combo box of the avatars of one type. Loading shows the urn's
 * dominant avatar, and saving wraps the chosen avatar in a new Urn, so an urn of several avatars
 * comes back holding only the chosen one.
 */
package merlin.gui;


import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.ResourceAvatar;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;

/** A choice among the 3D models of a type; an urn of several models shows its most likely one. */
public class AvatarEditor extends AValEditor<Property<IUrn<IAvatar>>> {
  private static final long serialVersionUID = 1L;
  private final guiComboBox<IAvatar> d_combo;

  /** @param opts unused */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public AvatarEditor(int opts, ResourceAvatar.Type type) {
    // The raw cast lets the plain Property class stand for Property<IUrn<IAvatar>>.
    super((Class) Property.class);
    d_combo = new guiComboBox<>(ResourceAvatar.get(type));
    // Each change of selection calls updateValue.
    d_combo.addItemListener(e -> updateValue());
    add(d_combo);
  }

  @Override
  protected void loadValue(Property<IUrn<IAvatar>> value) {
    // A null property or a null urn clears the selection.
    d_combo.setSelectedItem(value != null && value.get() != null ? UrnUtil.getDominant(value.get()) : null);
  }

  @Override
  protected Property<IUrn<IAvatar>> saveValue(Mediator mediator) {
    // With nothing chosen, the property holds null rather than an urn.
    return Property.of(d_combo.getSelectedItem() == null ? null : new Urn<>(d_combo.getSelectedItem()));
  }
}
