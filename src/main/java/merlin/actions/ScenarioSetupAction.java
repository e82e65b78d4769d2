package merlin.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

import merlin.Intl;

/** The button that chooses which properties of the edited objects the active scenario customizes. */
public class ScenarioSetupAction extends AbstractAction {
  private static final long serialVersionUID = 1L;
  private final ActionListener d_listener;

  public ScenarioSetupAction(ActionListener listener) {
    super(Intl.intl("Scenario Setup..."));
    putValue(SHORT_DESCRIPTION, Intl.intl("Choose the properties that the active scenario customizes"));
    d_listener = listener;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    d_listener.actionPerformed(e);
  }
}
