package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.ListModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;

class ShowReferencingObjectsTest {
  @TempDir
  File dir;

  @Test
  void listsTheOccupantsOfAProfileAndSelectsThem() throws Exception {
    MerlinData md = Gui.load(dir);
    Gui.edt(() -> md.selection.set(List.of(md.profiles.getMembers().get(1))));
    Gui.fire(ShowReferencingObjects.UI_HOOK);
    JDialog dlg = Gui.dialog("Show Referencing Objects");
    Set<Object> listed = new HashSet<>();
    Gui.edt(() -> {
      ListModel<?> model = Gui.find(dlg, JList.class).get(0).getModel();
      for (int i = 0; i < model.getSize(); i++) {
        listed.add(model.getElementAt(i));
      }
    });
    Set<Object> occs = new HashSet<>(md.agents.flatten(EgressAgent.class));
    assertEquals(occs, listed);
    Gui.click(dlg, "Select Referencing Objects");
    assertEquals(occs, new HashSet<>(md.selection.getSelected(Object.class)));
    Gui.click(dlg, "Close");
  }
}
