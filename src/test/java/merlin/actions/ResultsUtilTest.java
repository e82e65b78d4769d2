/*
 * Checks ResultsUtil.pickScenario on a bare model with two added scenarios. The chooser is modal,
 * so it runs through invokeLater and hands its result to a future. Meanwhile the test thread waits
 * for the dialog, drives it on the event thread and then waits up to 10 s for the pick.
 */
package merlin.actions;

import static merlin.GuiTests.find;
import static merlin.GuiTests.onEdt;
import static merlin.GuiTests.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import merlin.GuiTests;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;

class ResultsUtilTest {
  /** The chooser starts on the default scenario, shows each as formatted, and gives the one picked. */
  @Test
  void pickScenarioGivesTheChosenScenario() throws Exception {
    GuiTests.app();
    MerlinData md = new MerlinData(false);
    Scenario a = new Scenario("A", false), b = new Scenario("B", false);
    md.scenarios.add(a);
    md.scenarios.add(b);
    List<Scenario> all = md.scenarios.flatten(Scenario.class);
    CompletableFuture<Scenario> picked = new CompletableFuture<>();
    // Besides the scenario list, the call takes a formatter ("Run " plus the name), the item to
    // start on (A) and the prompt.
    SwingUtilities.invokeLater(() -> picked.complete(ResultsUtil.pickScenario(md, null, all, s -> "Run " + s.getName(), a, "Results of:")));
    JDialog dlg = waitFor(JDialog.class);
    onEdt(() -> {
      @SuppressWarnings("unchecked")
      JComboBox<Object> combo = find(dlg, JComboBox.class).get(0);
      assertEquals(a, combo.getSelectedItem());
      // Rendering B directly checks that the formatter, and not toString, decides the text the
      // combo shows.
      JLabel shown = (JLabel) combo.getRenderer().getListCellRendererComponent(new JList<>(), b, 2, false, false);
      assertEquals("Run B", shown.getText());
      combo.setSelectedItem(b);
      // Setting the option pane's value to OK closes the dialog and makes pickScenario return the
      // selected item.
      find(dlg, JOptionPane.class).get(0).setValue(JOptionPane.OK_OPTION);
      return null;
    });
    assertEquals(b, picked.get(10, TimeUnit.SECONDS));
  }
}
