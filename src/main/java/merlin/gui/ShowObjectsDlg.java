/*
 * Lists a collection of model objects, in the given order or sorted, in a dialog with a Close
 * button. With showSelect, an extra button replaces the model's selection with every listed object
 * as one undoable step.
 */
package merlin.gui;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.guiDialog;

/** A list of model objects, with a button that selects them when showSelect is set. */
public class ShowObjectsDlg extends guiDialog {
  private static final long serialVersionUID = 1L;

  /** @param sorted whether the objects are listed by name rather than in the order given */
  public ShowObjectsDlg(Window parent, MerlinData md, String title, String selectLabel, boolean showSelect, boolean sorted,
                        Collection<? extends IMerlinObj> objs)
  {
    super(parent, title, CLOSE);
    List<IMerlinObj> list = new ArrayList<>(objs);
    if (sorted) {
      // Sorts by each object's string form, ignoring case.
      list.sort(Comparator.comparing(String::valueOf, String.CASE_INSENSITIVE_ORDER));
    }
    JList<IMerlinObj> jlist = new JList<>(list.toArray(new IMerlinObj[0]));
    // Shows between 4 and 20 rows, beyond that scrolling.
    jlist.setVisibleRowCount(Math.min(Math.max(list.size(), 4), 20));
    getDialogPane().add(new JScrollPane(jlist));
    if (list.isEmpty()) {
      getDialogPane().add(new thunderheadeng.gui.guiLabel(Intl.intl("No objects.")), java.awt.BorderLayout.NORTH);
    }
    if (showSelect) {
      JButton select = new JButton(selectLabel);
      select.setEnabled(!list.isEmpty());
      select.addActionListener(e -> {
        // Takes the write lock for the whole undo step; the restore-selection entry is recorded
        // before the selection changes. The whole list is selected, not just the rows highlighted.
        try (MerlinData.WriteLock lock = md.lockWrite()) {
          Undo.begin(selectLabel);
          Undo.insertUndoEntry_restoreSelection(md);
          md.selection.set(list);
          Undo.end(md);
        }
      });
      // Puts the button first in the panel that holds Close.
      getButton(CLOSE).getParent().add(select, 0);
    }
  }
}
