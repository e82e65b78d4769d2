package merlin.gui.filter;

import merlin.data.ObjsFilter;
import merlin.gui.guiUtil;
import merlin.gui.guiUtil.ScenarioComp;

import thunderheadeng.gui.guiLabel;

/** The row of a form that chooses objects of a class: none, all, or those that chooser lists, or all but them. */
public class ObjsFilterEditorComponents<T> extends ObjRestrictionEditorComponents<ObjsFilter.Mode, T> {
  /** @param label the row's label; null for none */
  public ObjsFilterEditorComponents(ScenarioComp<guiLabel> label, Class<T> clazz, ObjChooser<T> chooser) {
    super(label != null ? label : new ScenarioComp<>(new guiLabel(), () -> false), clazz, chooser, m -> guiUtil.encodeToHtmlLabel(m.name, m.desc),
        ObjsFilter.Mode.FROM_LIST, ObjsFilter.Mode.values());
  }
}
