package merlin.gui.agents;

import java.awt.FlowLayout;

import merlin.gui.stat.VerboseCurveEditor;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.stat.ICurve;

/** The personal distance of occupants, a distribution of lengths; each change touches comm. */
public class PersonalDistanceEditor extends guiPanel {
  private static final long serialVersionUID = 1L;
  private final VerboseCurveEditor d_editor = new VerboseCurveEditor(0, false);

  public PersonalDistanceEditor(Comm comm) {
    super(new FlowLayout(FlowLayout.LEFT, 0, 0));
    add(d_editor);
    d_editor.addValueListener(comm::touch);
  }

  public void setValue(ICurve value) {
    d_editor.setValue(value);
  }

  public ICurve getValue() {
    return d_editor.getValue();
  }
}
