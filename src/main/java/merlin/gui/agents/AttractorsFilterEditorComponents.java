package merlin.gui.agents;

import java.util.List;
import java.util.function.Function;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.filter.ObjRestrictionEditorComponents;
import merlin.gui.guiUtil;
import merlin.gui.guiUtil.ScenarioComp;

import thunderheadeng.gui.guiLabel;

/** The row of a form that chooses the triggers occupants respond to: all or none (the model holds no triggers to list). */
public class AttractorsFilterEditorComponents extends ObjRestrictionEditorComponents<ObjsFilter.Mode, Attractor> {
  /** @param labelFactory makes the label from its text */
  public AttractorsFilterEditorComponents(MerlinData md, String title, Function<String, ScenarioComp<guiLabel>> labelFactory) {
    super(labelFactory.apply(title + ":"), Attractor.class, newChooser(md, title, Attractor.class, null, o -> false),
        m -> guiUtil.encodeToHtmlLabel(m.name, m.desc), ObjsFilter.Mode.FROM_LIST, new ObjsFilter.Mode[] { ObjsFilter.Mode.ALL, ObjsFilter.Mode.NONE });
  }

  /** @param labeled whether the row shows its label, "Triggers:" */
  public AttractorsFilterEditorComponents(MerlinData md, boolean labeled) {
    this(md, Intl.intl("Triggers"), text -> new ScenarioComp<>(new guiLabel(labeled ? text : ""), () -> false));
  }

  /** @param value null for none, as for occupants with different triggers */
  public void setValue(ObjsFilter<Attractor> value) {
    load(value == null ? null : value.mode, value == null || value.accepted, value == null ? List.of() : value.objs);
  }

  public ObjsFilter<Attractor> getValue() {
    Data<ObjsFilter.Mode, Attractor> data = save();
    return new ObjsFilter<>(data.mode, data.accepted, data.objs);
  }
}
