/*
 * Lets the user pick a model file and reads it into the existing model object; cancelling the
 * chooser leaves the model untouched.
 */
package merlin.actions;

import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.gui.guiUtil;

/** File > Open: reads a model file in place of the model. */
public class Open implements MerlinOp {
  public static final UIHook UI_HOOK = new UIHook(new Open(), Intl.intl("&Open...,-,Open a model file"));

  @Override
  public void run(MerlinApp app, MerlinData md) {
    JFileChooser chooser = new JFileChooser();
    chooser.setFileFilter(new FileNameExtensionFilter(Intl.intl("Model files (*.pth)"), "pth"));
    if (chooser.showOpenDialog(app.getActiveFrame()) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    try {
      // Reading failures, including ClassNotFoundException, are reported in an error dialog with
      // the exception's message rather than thrown to the caller.
      MerlinApp.readModel(md, chooser.getSelectedFile());
    } catch (IOException | ClassNotFoundException e) {
      guiUtil.showError(app, Intl.intl("Open"), Intl.intl("Unable to open the model: ") + e.getMessage(), e);
    }
  }
}
