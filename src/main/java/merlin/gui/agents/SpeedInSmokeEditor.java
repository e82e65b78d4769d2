/*
 * Wraps a speed-in-smoke function editor in a value editor. loadValue and saveValue pass the
 * function straight through, and each change in the inner editor touches comm.
 */
package merlin.gui.agents;

import merlin.data.egress.agents.OccProfile;
import merlin.data.value.IFunction1d;
import merlin.gui.value.Function1dEditorFactory;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;

/** The fraction of their speed that occupants keep for each visibility in smoke; each change touches comm. */
public class SpeedInSmokeEditor extends AValEditor<IFunction1d> {
  private static final long serialVersionUID = 1L;
  /**
   * The editor is non-nullable: a null load shows the property's default function, or a constant 0
   * if that default is null.
   */
  private final IValEditor<IFunction1d> d_editor = Function1dEditorFactory.nonNullable(OccProfile.PROP_SPEED_IN_SMOKE.fprop, false,
      () -> OccProfile.PROP_SPEED_IN_SMOKE.defVal, Function1dEditorFactory.GENERAL_TYPES);

  public SpeedInSmokeEditor(Comm comm) {
    super(IFunction1d.class);
    add(registerEd(d_editor).getComponent());
    d_editor.addValueListener(comm::touch);
  }

  @Override
  protected void loadValue(IFunction1d value) {
    d_editor.setValue(value);
  }

  @Override
  protected IFunction1d saveValue(Mediator mediator) {
    return d_editor.getValue();
  }
}
