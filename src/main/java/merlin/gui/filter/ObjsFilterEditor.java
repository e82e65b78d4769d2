/*
 * Edits an ObjsFilter by placing one restriction row's mode box and list into this panel, without
 * its label. Each change in the row calls updateValue. saveValue builds a new filter from the
 * row's data, and validation requires both the inherited check and the row's own check.
 */
package merlin.gui.filter;


import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;

/** An editor of a choice of objects of a class, found below root: none, all, or from a list. */
public class ObjsFilterEditor<T> extends AValEditor<ObjsFilter<T>> {
  private static final long serialVersionUID = 1L;
  private final ObjsFilterEditorComponents<T> d_row;

  /** A choice among the objects of clazz below root. */
  public ObjsFilterEditor(MerlinData md, Class<T> clazz, Composite<? extends ICompElement> root) {
    // The chooser's title is the class's simple name plus "s". It offers every object of clazz
    // below root, and none when root is null.
    this(new ObjsFilterEditorComponents<>(null, clazz, ObjRestrictionEditorComponents.newChooser(md, clazz.getSimpleName() + "s", clazz, root, o -> true)));
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public ObjsFilterEditor(ObjsFilterEditorComponents<T> row) {
    // The raw cast is needed because ObjsFilter<T> has no class literal of its own.
    super((Class) ObjsFilter.class);
    d_row = row;
    d_row.addFields(this);
    d_row.onChange(this::updateValue);
  }

  @Override
  protected void loadValue(ObjsFilter<T> value) {
    // A null value leaves the row showing what it showed before.
    if (value != null) {
      d_row.load(value.mode, value.accepted, value.objs);
    }
  }

  @Override
  protected ObjsFilter<T> saveValue(Mediator mediator) {
    ObjRestrictionEditorComponents.Data<ObjsFilter.Mode, T> data = d_row.save();
    return new ObjsFilter<>(data.mode, data.accepted, data.objs);
  }

  @Override
  public boolean validateData(boolean showWarn, boolean allowModify) {
    // The check short-circuits, so the row's warning appears only after the inherited check
    // passes.
    return super.validateData(showWarn, allowModify) && d_row.validateData(this, showWarn, allowModify);
  }
}
