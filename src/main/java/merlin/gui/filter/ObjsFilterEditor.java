package merlin.gui.filter;


import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.gui.guiUtil;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.value.AValEditor;

/** An editor of a choice of objects of a class, found below root: none, all, or from a list. */
public class ObjsFilterEditor<T> extends AValEditor<ObjsFilter<T>> {
  private static final long serialVersionUID = 1L;
  private final Row<T> d_row;

  private static class Row<T> extends ObjRestrictionEditorComponents<ObjsFilter.Mode, T> {
    Row(MerlinData md, Class<T> clazz, Composite<? extends ICompElement> root) {
      super(new guiUtil.ScenarioComp<>(new guiLabel(), () -> false), clazz, newChooser(md, clazz.getSimpleName() + "s", clazz, root, o -> true),
          m -> guiUtil.encodeToHtmlLabel(m.name, m.desc), ObjsFilter.Mode.FROM_LIST, ObjsFilter.Mode.values());
    }
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public ObjsFilterEditor(MerlinData md, Class<T> clazz, Composite<? extends ICompElement> root) {
    super((Class) ObjsFilter.class);
    d_row = new Row<>(md, clazz, root);
    d_row.addFields(this);
    d_row.onChange(this::updateValue);
  }

  @Override
  protected void loadValue(ObjsFilter<T> value) {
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
    return super.validateData(showWarn, allowModify) && d_row.validateData(this, showWarn, allowModify);
  }
}
