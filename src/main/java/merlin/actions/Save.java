/*
 * Serves both Save and Save As, told apart by a flag fixed at construction. run first commits any
 * value still being typed in the focused field. saveToFile then chooses a file name and writes the
 * model under a read lock; only when writing succeeds does it record the name and raise
 * MODEL_SAVED.
 */
package merlin.actions;

import java.awt.KeyboardFocusManager;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.io.MerlinIO;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiUtil;

/** File > Save and File > Save As. */
public class Save extends AMerlinOp {
  public static final UIHook UI_HOOK_SAVE = new UIHook(new Save(false), Intl.intl("&Save,-,Save the model"));
  public static final UIHook UI_HOOK_SAVE_AS = new UIHook(new Save(true), Intl.intl("Save &As...,-,Save the model in another file"));

  /**
   * True for Save As: a file is asked for even when the model already has one.
   */
  private final boolean d_saveAs;

  private Save(boolean saveAs) {
    d_saveAs = saveAs;
  }

  @Override
  public void run(MerlinApp app, MerlinData md) {
    // A value typed into a field and not yet applied is applied first, as Enter does.
    if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() instanceof ValueField<?> f) {
      f.postActionEvent();
    }
    saveToFile(app, md, d_saveAs);
  }

  /**
   * Writes the model to its file, asking for one when it has none or saveAs is set.
   *
   * @return whether the model was saved
   */
  public static boolean saveToFile(MerlinApp app, MerlinData md, boolean saveAs) {
    String filename = md.filename;
    if (saveAs || filename == null) {
      JFileChooser chooser = new JFileChooser(filename == null ? null : new File(filename).getParentFile());
      chooser.setFileFilter(new FileNameExtensionFilter(Intl.intl("Model files (*.pth)"), "pth"));
      if (chooser.showSaveDialog(app.getActiveFrame()) != JFileChooser.APPROVE_OPTION) {
        return false;
      }
      filename = chooser.getSelectedFile().getPath();
      // The extension check ignores case, so plan becomes plan.pth while Plan.PTH is kept; the
      // replace check below tests the extended name.
      if (!filename.toLowerCase().endsWith(".pth")) {
        filename += ".pth";
      }
      // Only names picked in the chooser are confirmed; plain Save overwrites the model's current
      // file without asking.
      if (new File(filename).exists() && JOptionPane.showConfirmDialog(app.getActiveFrame(),
          String.format(Intl.intl("%s exists. Replace it?"), filename), Intl.intl("Save As"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
        return false;
      }
    }
    try (MerlinData.ReadLock lock = md.lockRead()) {
      MerlinIO.writeModel(filename, md);
    } catch (IOException e) {
      guiUtil.showError(app, Intl.intl("Save"), Intl.intl("Unable to save the model: ") + e.getMessage(), e);
      return false;
    }
    // Set only after a successful write, so a failed Save As keeps the model's previous file name.
    md.filename = filename;
    md.getEvents().changed(md, MerlinData.MODEL_SAVED);
    return true;
  }
}
