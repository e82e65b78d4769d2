package merlin.gui.agents;

import java.util.function.Function;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.gui.filter.ObjRestrictionEditorComponents;
import merlin.gui.guiUtil;
import merlin.gui.guiUtil.ScenarioComp;

import thunderheadeng.gui.guiLabel;

/** The row of a form that chooses the triggers occupants respond to: all or none (the model holds no triggers to list). */
public class AttractorsFilterEditorComponents extends ObjRestrictionEditorComponents<ObjsFilter.Mode, IMerlinObj> {
  /** @param labelFactory makes the label from its text */
  public AttractorsFilterEditorComponents(MerlinData md, String title, Function<String, ScenarioComp<guiLabel>> labelFactory) {
    super(labelFactory.apply(title + ":"), IMerlinObj.class, newChooser(md, title, IMerlinObj.class, null, o -> false),
        m -> guiUtil.encodeToHtmlLabel(m.name, m.desc), ObjsFilter.Mode.FROM_LIST, new ObjsFilter.Mode[] { ObjsFilter.Mode.ALL, ObjsFilter.Mode.NONE });
  }

  public void setValue(ObjsFilter<IMerlinObj> value) {
    load(value.mode, value.accepted, value.objs);
  }

  public ObjsFilter<IMerlinObj> getValue() {
    Data<ObjsFilter.Mode, IMerlinObj> data = save();
    return new ObjsFilter<>(data.mode, data.accepted, data.objs);
  }
}
