/*
 * A dialog of check boxes, one for each property, that picks the properties the active scenario
 * overrides. setAvailObjs builds the boxes and a map from each property to its box.
 * setObjectSelectionState checks the boxes of the properties in an OverrideSelection, and
 * getObjectSelectionState reads the checked ones back. Call setAvailObjs first: the other two
 * methods only see properties in that map.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.property.IDisplayProp;
import merlin.data.scenario.ScenarioUtil.OverrideSelection;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;

/** Chooses, with a check box for each property, the properties that the active scenario customizes. */
public class ScenarioSetupDlg extends guiDialog {
  private static final long serialVersionUID = 1L;
  private final guiPanel d_boxes;
  private final boolean d_showDescriptions;
  /**
   * Insertion order is kept, so the returned selection follows the order in which the properties
   * were offered.
   */
  private final Map<IDisplayProp<?>,guiMultiStateCheckBox> d_checks = new LinkedHashMap<>();

  /**
   * @param columns the columns of check boxes; one when 0 or less
   * @param showDescriptions whether each property's description is shown beside its name, not only as its tooltip
   */
  public ScenarioSetupDlg(Window owner, int columns, boolean showDescriptions) {
    // The title takes the active scenario's name at construction; a later change of scenario
    // doesn't update it.
    super(owner, String.format(Intl.intl("Customize in Scenario: %s"), MerlinApp.getAppData().scenarios.getActive().getName()), OK | CANCEL);
    d_showDescriptions = showDescriptions;
    // Zero rows lets the grid add rows as boxes are added, within the given columns.
    d_boxes = new guiPanel(new GridLayout(0, Math.max(1, columns)));
    guiLabel note = new guiLabel(Intl.intl("Checked properties take values of their own in the scenario:"));
    note.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
    JScrollPane scroll = new JScrollPane(d_boxes);
    scroll.setPreferredSize(new Dimension(360, 400));
    getDialogPane().add(note, BorderLayout.NORTH);
    getDialogPane().add(scroll, BorderLayout.CENTER);
  }

  /** The properties offered, in the order given, none checked. */
  public void setAvailObjs(List<IDisplayProp<?>> props) {
    // Clearing both first means a second call replaces the boxes rather than adding to them.
    d_boxes.removeAll();
    d_checks.clear();
    for (IDisplayProp<?> p : props) {
      String desc = p.getDisplayDesc();
      // getDisplayDesc must not return null, since isEmpty is called on it.
      guiMultiStateCheckBox box = new guiMultiStateCheckBox(d_showDescriptions && !desc.isEmpty() ? p.getDisplayName() + " - " + desc : p.getDisplayName());
      box.setToolTipText(guiUtil.encodeToHtmlLabel(desc));
      d_checks.put(p, box);
      d_boxes.add(box);
    }
  }

  public void setObjectSelectionState(OverrideSelection state) {
    // Offered properties missing from the state are unchecked, and properties in the state that
    // were never offered are ignored.
    d_checks.forEach((p, box) -> box.setSelected(state.selected().contains(p)));
  }

  public OverrideSelection getObjectSelectionState() {
    Set<IDisplayProp<?>> selected = new LinkedHashSet<>();
    d_checks.forEach((p, box) -> {
      if (box.isSelected()) {
        selected.add(p);
      }
    });
    return new OverrideSelection(selected);
  }
}
