/*
 * Asks the user to pick one scenario from a collection, skipping the dialog when there is no real
 * choice. The choice is shown in a combo box inside an OK/Cancel dialog, with each entry's text
 * produced by the caller's formatting function.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.Font;
import java.util.Collection;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;

public class ResultsUtil {

  /**
   * Returns null for an empty collection or when the dialog is not accepted. A default that is not
   * in the collection is replaced by the first element in iteration order. Example: scenarios {A}
   * with default B returns A without showing a dialog.
   */
  public static Scenario pickScenario(MerlinData md, Component parent,
                                      Collection<? extends Scenario> scenarios,
                                      Function<? super Scenario,String> formatScenario,
                                      Scenario defScenario, String msg)
  {
    if (scenarios.isEmpty()) {
      return null;
    }
    if (!scenarios.contains(defScenario)) {
      defScenario = scenarios.iterator().next();
    }
    if (scenarios.size() == 1) {
      return defScenario;
    }

    guiComboBox<Scenario> scenarioChooser = new guiComboBox<>(scenarios);
    scenarioChooser.setRenderer(new DefaultListCellRenderer() {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Scenario entries get the shared decoration and the caller's text. Anything else, such as
        // the empty slot, gets a plain font. The combo's own font follows each rendered entry.
        if (value instanceof Scenario s) {
          guiUtil.decorateComboRenderer(MerlinApp.getAppData(), scenarioChooser, list, value, this, isSelected, cellHasFocus, true);
          setText(formatScenario.apply(s));
          scenarioChooser.setFont(getFont());
        } else {
          scenarioChooser.setFont(getFont().deriveFont(Font.PLAIN));
        }
        return this;
      }
    });
    scenarioChooser.setSelectedItem(defScenario);

    guiPanel msgPanel = new guiPanel();
    GridBagHelper gb = new GridBagHelper(msgPanel);
    gb.addRow(msg);
    gb.addFilledRow(scenarioChooser);
    gb.finalizeRows();
    int choice = JOptionPane.showConfirmDialog(parent, msgPanel,
                                               Intl.intl("Select Scenario"),
                                               JOptionPane.OK_CANCEL_OPTION,
                                               JOptionPane.QUESTION_MESSAGE);
    // Cancel and closing the dialog both return null, the same as an empty collection.
    if (choice != JOptionPane.OK_OPTION) {
      return null;
    }

    return scenarioChooser.getSelectedItem();
  }
}
