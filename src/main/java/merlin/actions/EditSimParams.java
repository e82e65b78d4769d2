/*
 * Shows the simulation parameters dialog, loaded from the model and the active scenario. Only when
 * the user presses OK does it write the values back as one undo step.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.EditSimParamsDlg;

import thunderheadeng.gui.guiDialog;

/** Model > Simulation Parameters: edits the model's simulation parameters in the active scenario. */
public class EditSimParams extends AMerlinOp {
  public static final UIHook UI_HOOK = new UIHook(new EditSimParams(), Intl.intl("&Simulation Parameters...,-,Edit the simulation parameters of the active scenario"));

  @Override
  public void run(MerlinApp app, MerlinData md) {
    EditSimParamsDlg dlg = new EditSimParamsDlg(app.getActiveFrame(), md);
    // The read lock is released before the modal dialog opens, so the model stays unlocked while
    // the user edits.
    try (MerlinData.ReadLock lock = md.lockRead()) {
      dlg.load(md.simParams, md.scenarios.getActive(), false);
    }
    if (dlg.doModal() == guiDialog.OK) {
      try (MerlinData.WriteLock lock = md.lockWrite()) {
        Undo.begin(Intl.intl("Edit Simulation Parameters"));
        dlg.store(md, md.simParams, false);
        Undo.end(md);
      }
    }
  }
}
