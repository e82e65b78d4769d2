package merlin.gui.agents;

import merlin.gui.stat.VerboseCurveEditor;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.stat.ICurve;

/** The personal distance of occupants, a distribution of lengths; each change touches comm. */
public class PersonalDistanceEditor extends AValEditor<ICurve> {
  private static final long serialVersionUID = 1L;
  private final VerboseCurveEditor d_editor;

  public PersonalDistanceEditor(Comm comm) {
    this(comm, VerboseCurveEditor.CONSTANT | VerboseCurveEditor.UNIFORM);
  }

  /** @param curveOpts the kinds of distribution offered (VerboseCurveEditor) */
  public PersonalDistanceEditor(Comm comm, int curveOpts) {
    super(ICurve.class);
    d_editor = registerEd(new VerboseCurveEditor(0, false, curveOpts));
    add(d_editor);
    d_editor.addValueListener(comm::touch);
  }

  @Override
  protected void loadValue(ICurve value) {
    d_editor.setValue(value);
  }

  @Override
  protected ICurve saveValue(Mediator mediator) {
    return d_editor.getValue();
  }
}
