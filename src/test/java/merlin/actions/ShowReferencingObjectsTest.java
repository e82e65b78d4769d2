/*
 * Checks the Show Referencing Objects dialog for the second profile of the test model. The
 * dialog's first list must hold exactly the model's occupants, and its Select Referencing Objects
 * button must make those same occupants the selection.
 */
package merlin.actions;

import merlin.GuiTests;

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
    MerlinData md = GuiTests.loadTestModel(dir);
    GuiTests.edt(() -> md.selection.set(List.of(md.profiles.getMembers().get(1))));
    GuiTests.fire(ShowReferencingObjects.UI_HOOK);
    JDialog dlg = GuiTests.dialog("Show Referencing Objects");
    Set<Object> listed = new HashSet<>();
    GuiTests.edt(() -> {
      ListModel<?> model = GuiTests.find(dlg, JList.class).get(0).getModel();
      for (int i = 0; i < model.getSize(); i++) {
        listed.add(model.getElementAt(i));
      }
    });
    // The expected set is every occupant in the agent tree, so the test requires that each
    // test-model occupant refers to this profile. Sets make the comparison ignore order.
    Set<Object> occs = new HashSet<>(md.agents.flatten(EgressAgent.class));
    assertEquals(occs, listed);
    GuiTests.click(dlg, "Select Referencing Objects");
    assertEquals(occs, new HashSet<>(md.selection.getSelected(Object.class)));
    GuiTests.click(dlg, "Close");
  }
}
