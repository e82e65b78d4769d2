/*
 * Works the occupant editor in the main frame's selection panel with two occupants selected,
 * checking both the occupants and the Undo action's name. load writes and reads the test model,
 * adds the behaviors Wander and Leave, gives Occ 1 the first profile (Slow) as parent plus a local
 * speed of 2 m/s, and loads the model into the app. It then looks the objects up again in the
 * loaded md, so the fields refer to that model's objects. Tests change values through customize
 * boxes, fields, combos and dialogs.
 */
package merlin.mv.gui;

import static merlin.GuiTests.after;
import static merlin.GuiTests.click;
import static merlin.GuiTests.dialog;
import static merlin.GuiTests.edt;
import static merlin.GuiTests.find;
import static merlin.GuiTests.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.vecmath.Point3f;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.GuiTests;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgent.AgentValue;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.CompRestrictions.Mode;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.agents.CompRestrictionsEditor;

import montecarlo.TestModels;

import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

/** The occupant editor beside the model tree, used as a user does on the test model: Occ 0 is Fast, Occ 1 Slow with a speed of its own. */
class OccEditorPanelTest {
  @TempDir
  File dir;
  MerlinData md;
  EgressAgent occ0, occ1;
  OccProfile slow, fast;
  Behavior leave;
  SelectionEditorPanel panel;

  @BeforeEach
  void load() throws Exception {
    GuiTests.app();
    MerlinData model = TestModels.read(TestModels.write(dir));
    model.behaviors.add(new Behavior("Wander"));
    model.behaviors.add(new Behavior("Leave"));
    List<EgressAgent> occs = model.agents.flatten(EgressAgent.class);
    // Profile index 0 is Slow (see the slow field); Occ 0 keeps Fast as its parent.
    occs.get(1).setProfileParent(model.profiles.flatten(OccProfile.class).get(0));
    // The speed is set on Occ 1's own profile, which is why Occ 1 starts with one local value and
    // Occ 0 with none.
    occs.get(1).getProfile().set(OccProfile.PROP_MAXVEL, new ConstantCurve(new UnitDouble(2, SI.METERS_PER_SECOND)));
    md = GuiTests.load(model, dir);
    occs = md.agents.flatten(EgressAgent.class);
    occ0 = occs.get(0);
    occ1 = occs.get(1);
    slow = md.profiles.flatten(OccProfile.class).get(0);
    fast = md.profiles.flatten(OccProfile.class).get(1);
    // Index 1 is Leave, added after Wander above.
    leave = md.behaviors.flatten(Behavior.class).get(1);
    panel = find(MerlinApp.getApp().getMainFrame(), SelectionEditorPanel.class).get(0);
    // With both occupants selected, the panel shows their combined values, and rows whose values
    // differ show as mixed.
    edt(() -> md.selection.set(List.of(occ0, occ1)));
  }

  guiMultiStateCheckBox box(String text) {
    return box(panel, text);
  }

  static guiMultiStateCheckBox box(Container c, String text) {
    // The box is matched by its exact label, colon included; it is the customize box whose semi
    // state marks mixed values.
    return find(c, guiMultiStateCheckBox.class).stream().filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
  }

  /** Types text into the field after label and presses Enter. */
  void enter(String label, String text) throws Exception {
    JTextField f = (JTextField) after(panel, label);
    edt(() -> {
      f.setText(text);
      // postActionEvent stands in for pressing Enter, which commits the text.
      f.postActionEvent();
    });
  }

  static String undoName() {
    // The Undo action's name follows the last undoable edit, and the tests use it to tell which
    // edit was recorded.
    return (String) Undo.UI_HOOK_UNDO.getValue(Action.NAME);
  }

  static void undo() throws Exception {
    GuiTests.fire(Undo.UI_HOOK_UNDO);
    // The empty task on the event thread runs after the work that the undo queued there.
    edt(() -> {});
  }

  double speed(EgressAgent occ) {
    // Reads the speed as the occupant sees it, from its local value or else its parent profile.
    return occ.getProfileValue(OccProfile.PROP_MAXVEL).getValue(SI.METERS_PER_SECOND);
  }

  /** Each change made to two occupants applies to both as one undo step; different values show as mixed. */
  @Test
  void editsTheSelectedOccupantsOneUndoStepAChange() throws Exception {
    JComboBox<?> profile = (JComboBox<?>) after(panel, "Profile:");
    JComboBox<?> behavior = (JComboBox<?>) after(panel, "Behavior:");
    Behavior behavior0 = occ0.get(EgressAgent.BEHAVIOR);
    // Different parents show as no selection, and different speeds (1.19 and 2.0) as a semi box
    // with an empty field.
    assertNull(onEdt(profile::getSelectedItem));
    assertTrue(box("Speed:").isSemi());
    JTextField speed = (JTextField) after(panel, "Speed:");
    assertEquals("", onEdt(speed::getText));

    edt(() -> profile.setSelectedItem(fast));
    assertEquals(List.of(fast, fast), List.of(occ0.getProfile().getProfParent(), occ1.getProfile().getProfParent()));
    assertEquals("Undo Edit Base Profile", undoName());
    edt(() -> behavior.setSelectedItem(leave));
    assertEquals(List.of(leave, leave), List.of(occ0.get(EgressAgent.BEHAVIOR), occ1.get(EgressAgent.BEHAVIOR)));
    assertEquals("Undo Edit Behavior", undoName());

    edt(() -> box("Speed:").doClick());
    // Ticking the box customizes both occupants at their current speeds: 1.19 m/s inherited by Occ
    // 0 and 2.0 m/s for Occ 1.
    assertEquals(List.of(1.19, 2.0), List.of(speed(occ0), speed(occ1)));
    enter("Speed:", "1.5");
    assertEquals(List.of(1.5, 1.5), List.of(speed(occ0), speed(occ1)));

    edt(() -> box("Color:").doClick());
    // The color button opens a modal chooser, so it is clicked later and the test waits for
    // "Choose Color".
    EventQueue.invokeLater(() -> find(panel, ColorButton.class).get(0).doClick());
    JDialog chooser = dialog("Choose Color");
    edt(() -> find(chooser, JColorChooser.class).get(0).setColor(Color.RED));
    click(chooser, "OK");
    // Red is stored as the float triple (1, 0, 0).
    assertEquals(List.of(new Point3f(1, 0, 0), new Point3f(1, 0, 0)), List.of(occ0.getProfileValue(OccProfile.PROP_COLOR), occ1.getProfileValue(OccProfile.PROP_COLOR)));
    assertEquals("Undo Set Occ. Color", undoName());

    edt(() -> box("Orientation:").doClick());
    enter("Orientation:", "90");
    assertEquals(90, occ1.getProfileValue(OccProfile.PROP_INIT_ORIENT).getValue(NonSI.DEGREE_ANGLE), 1e-9);

    // profile, behavior, then a customize box and a value for each of speed, color and orientation
    for (int i = 0; i < 8; i++) {
      undo();
    }
    // Undo disabled after eight steps shows that every change made one step, no more.
    assertFalse(Undo.UI_HOOK_UNDO.isEnabled());
    assertEquals(List.of(fast, slow), List.of(occ0.getProfile().getProfParent(), occ1.getProfile().getProfParent()));
    assertSame(behavior0, occ0.get(EgressAgent.BEHAVIOR));
    // Only the local speed that load gave Occ 1 is left.
    assertEquals(List.of(0, 1), List.of(occ0.getProfile().getNumLocal(), occ1.getProfile().getNumLocal()));
    assertEquals(List.of(1.19, 2.0), List.of(speed(occ0), speed(occ1)));
    assertNull(onEdt(profile::getSelectedItem));
  }

  /** A priority below 0 is refused: the user is told why, and the field shows the occupants' priority again. */
  @Test
  void refusesAnInvalidPriority() throws Exception {
    edt(() -> box("Priority:").doClick());
    JTextField f = (JTextField) after(panel, "Priority:");
    // Enter is posted later because the refusal opens a modal message.
    EventQueue.invokeLater(() -> {
      f.setText("-1");
      f.postActionEvent();
    });
    click(dialog("Invalid Entry"), "OK");
    // The field goes back to the stored priority of 0, and neither occupant changed.
    assertEquals("0", onEdt(f::getText));
    assertEquals(List.of(0, 0), List.of(occ0.getProfileValue(OccProfile.PROP_PRIORITY_LEVEL), occ1.getProfileValue(OccProfile.PROP_PRIORITY_LEVEL)));
  }

  /** A value typed without Enter reaches the occupant when the selection changes, and no other model event clears it; an emptied field shows the value again. */
  @Test
  void appliesATypedValueWhenTheSelectionChanges() throws Exception {
    edt(() -> md.selection.set(List.of(occ1)));
    edt(() -> box("Priority:").doClick());
    JTextField f = (JTextField) after(panel, "Priority:");
    edt(() -> f.setText("8"));
    // A MODEL_SAVED event must not drop the typed but uncommitted "8".
    edt(() -> md.getEvents().changed(md, MerlinData.MODEL_SAVED));
    // Changing the selection commits the pending text to the occupant it was typed for, Occ 1, and
    // the field then shows Occ 0's value.
    edt(() -> md.selection.set(List.of(occ0)));
    assertEquals(List.of(0, 8), List.of(occ0.getProfileValue(OccProfile.PROP_PRIORITY_LEVEL), occ1.getProfileValue(OccProfile.PROP_PRIORITY_LEVEL)));
    assertEquals("Undo Edit Properties", undoName());
    assertEquals("0", onEdt(f::getText));

    // Entering an empty Speed applies nothing; the field shows Occ 0's inherited 1.19 m/s again.
    enter("Speed:", "");
    assertEquals("1.19 m/s", onEdt(((JTextField) after(panel, "Speed:"))::getText));
  }

  /** More... writes the additional parameters on OK only, as one undo step; Reset... asks, then clears the customized values. */
  @Test
  void editsAdditionalParametersOnOkAndResets() throws Exception {
    // The same edit is made twice, Cancel first and then OK, so afterwards only OK's change may be
    // in the model.
    for (String button : List.of("Cancel", "OK")) {
      GuiTests.clickLater(panel, "More...");
      JDialog dlg = dialog("Additional Occupant Parameters");
      // Selects the sixth tab, where the test expects Acceleration Time.
      edt(() -> find(dlg, JTabbedPane.class).get(0).setSelectedIndex(5));
      guiMultiStateCheckBox accel = box(dlg, "Acceleration Time:");
      edt(accel::doClick);
      JTextField f = (JTextField) after(dlg, "Acceleration Time:");
      edt(() -> f.setText("2"));
      // Until the dialog closes, the typed value is not written to the occupant.
      assertFalse(occ0.getProfile().isDefinedLocally(OccProfile.PROP_ACCEL_TIME));
      click(dlg, button);
    }
    for (EgressAgent occ : List.of(occ0, occ1)) {
      // Both occupants report 2 s with the flag true, written by the one OK.
      assertEquals(new AgentValue<>(true, new UnitDouble(2, SI.SECOND)), occ.get(EgressAgent.asAgentOccProp(OccProfile.PROP_ACCEL_TIME)));
    }
    assertEquals("Undo Edit Advanced Occ Params", undoName());
    // The earlier local speed of Occ 1 survives the new parameter.
    assertEquals(2.0, speed(occ1));

    for (String answer : List.of("No", "Yes")) {
      // Before each answer Occ 0 has one local value (acceleration) and Occ 1 two (speed,
      // acceleration); answering "No" leaves them.
      assertEquals(List.of(1, 2), List.of(occ0.getProfile().getNumLocal(), occ1.getProfile().getNumLocal()));
      GuiTests.clickLater(panel, "Reset...");
      click(dialog("Clear Custom Parameters?"), answer);
    }
    assertEquals(List.of(0, 0), List.of(occ0.getProfile().getNumLocal(), occ1.getProfile().getNumLocal()));
    assertEquals(1.19, speed(occ1));
    // Reset... is disabled once there is nothing customized left to clear.
    assertFalse(onEdt(() -> find(panel, JButton.class).stream().filter(b -> "Reset...".equals(b.getText())).findFirst().orElseThrow().isEnabled()));
    undo();
    assertEquals(List.of(1, 2), List.of(occ0.getProfile().getNumLocal(), occ1.getProfile().getNumLocal()));
  }

  /** The restricted components dialog shows the editor's value at each opening: what Cancel left there is gone. */
  @Test
  void restrictedComponentsShowTheValueAtEachOpening() throws Exception {
    GuiTests.clickLater(panel, "More...");
    JDialog dlg = dialog("Additional Occupant Parameters");
    edt(box(dlg, "Restricted Components:")::doClick);
    JEditorPane link = find(find(dlg, CompRestrictionsEditor.class).get(0), JEditorPane.class).get(0);
    for (int i = 0; i < 2; i++) {
      // Activating the editor's link opens the modal "Restricted Components" dialog, so the event
      // is fired later.
      EventQueue.invokeLater(() -> link.fireHyperlinkUpdate(new HyperlinkEvent(link, HyperlinkEvent.EventType.ACTIVATED, null)));
      JDialog restr = dialog("Restricted Components");
      // Index 2 is taken to be the room mode combo among the dialog's combos.
      JComboBox<?> roomMode = find(restr, JComboBox.class).get(2);
      // Each opening shows NONE again, so the FROM_LIST left by the previous Cancel is gone.
      assertEquals(Mode.NONE, onEdt(roomMode::getSelectedItem));
      edt(() -> roomMode.setSelectedItem(Mode.FROM_LIST));
      click(restr, "Cancel");
    }
    click(dlg, "Cancel");
  }
}
