package merlin.gui;

import static merlin.GuiTests.after;
import static merlin.GuiTests.click;
import static merlin.GuiTests.clickLater;
import static merlin.GuiTests.dialog;
import static merlin.GuiTests.edt;
import static merlin.GuiTests.find;
import static merlin.GuiTests.fire;
import static merlin.GuiTests.onEdt;
import static merlin.GuiTests.press;
import static merlin.gui.EditSimParamsDlgTest.type;
import static merlin.gui.EditSimParamsDlgTest.undo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.GuiTests;
import merlin.actions.EditProps;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.data.egress.agents.OccProfile.CompRestrictions.Mode;
import merlin.data.egress.agents.OccProfile.CompRestrictions.Type;
import merlin.data.egress.geom.EgressRoom;
import merlin.gui.agents.CompRestrictionsPanel;
import merlin.gui.filter.ObjRestrictionEditorComponents.ObjChooser;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.stat.UrnUtil;

/** Model > Profiles, Movement Groups, Movement Group Templates and Vehicle Shapes, used as a user does on the test model. */
class EditPropsTest {
  @TempDir
  File dir;
  MerlinData md;
  OccProfile fast;

  @BeforeEach
  void load() throws Exception {
    md = GuiTests.loadTestModel(dir);
    fast = md.profiles.flatten(OccProfile.class).get(1);
  }

  /** Opens the dialog of the menu item with the object named selected. */
  static JDialog open(UIHook hook, String title, String name) throws Exception {
    fire(hook);
    JDialog dlg = dialog(title);
    if (name != null) {
      JList<?> list = find(dlg, JList.class).get(0);
      edt(() -> list.setSelectedIndex(indexOf(list, name)));
    }
    return dlg;
  }

  static int indexOf(JList<?> list, String name) {
    for (int i = 0; i < list.getModel().getSize(); i++) {
      if (list.getModel().getElementAt(i).toString().equals(name)) {
        return i;
      }
    }
    throw new AssertionError(name);
  }

  /** The text field of the row labelled label: the first one in the components after it. */
  static JTextField field(Container root, String label) throws Exception {
    Component c = after(root, label);
    return onEdt(() -> {
      List<Component> row = List.of(c.getParent().getComponents());
      for (Component next : row.subList(row.indexOf(c), row.size())) {
        if (next instanceof JTextField f) {
          return f;
        }
        if (next instanceof Container cc && !find(cc, JTextField.class).isEmpty()) {
          return find(cc, JTextField.class).get(0);
        }
      }
      throw new AssertionError(label);
    });
  }

  static void set(Container root, String label, String text) throws Exception {
    JTextField f = field(root, label);
    edt(() -> f.setText(text));
  }

  static void choose(Container root, String label, Object item) throws Exception {
    JComboBox<?> combo = (JComboBox<?>) after(root, label);
    edt(() -> combo.setSelectedItem(item));
  }

  /** Clicks, without waiting, the button whose text holds text. */
  static void clickLaterHolding(Container root, String text) {
    EventQueue.invokeLater(() -> find(root, AbstractButton.class).stream().filter(b -> b.getText() != null && b.getText().contains(text)).findFirst()
        .orElseThrow().doClick());
  }

  /** Presses OK and returns the message of the error that refuses it. */
  static String refusal(JDialog dlg, String title) throws Exception {
    clickLater(dlg, "OK");
    JDialog msg = dialog(title);
    String text = onEdt(() -> String.valueOf(find(msg, JOptionPane.class).get(0).getMessage()));
    click(msg, "OK");
    assertTrue(dlg.isShowing());
    return text;
  }

  /**
   * Speed, shape, priority, restricted rooms and a door-choice factor reach the profile's occupants,
   * and undo takes them back in one step: a profile shown and left unchanged commits nothing.
   */
  @Test
  void profileEditsReachItsOccupants() throws Exception {
    JDialog dlg = open(EditProps.UI_HOOK_PROFILES, "Profiles", "Slow");
    JList<?> profiles = find(dlg, JList.class).get(0);
    edt(() -> profiles.setSelectedIndex(indexOf(profiles, "Fast")));
    set(dlg, "Priority:", "3");
    set(dlg, "Speed:", "1.5");
    set(dlg, "Shoulder Width:", "0.5");
    set(dlg, "Local Travel Time:", "2");
    choose(dlg, "Rooms:", Mode.FROM_LIST);
    List<ObjChooser> choosers = onEdt(() -> find(dlg, ObjChooser.class));
    EventQueue.invokeLater(() -> choosers.get(2).doClick());
    JDialog rooms = dialog("Choose Rooms");
    JList<?> list = find(rooms, JList.class).get(0);
    edt(() -> list.setSelectedIndex(indexOf(list, "A")));
    click(rooms, "OK");
    click(dlg, "OK");

    assertEquals(3, UrnUtil.getDominant(fast.get(OccProfile.PROP_PRIORITY_LEVEL)));
    EgressRoom a = md.floors.flatten(EgressRoom.class).get(0);
    for (EgressAgent occ : md.agents.flatten(EgressAgent.class)) {
      assertEquals(1.5, occ.getProfileValue(OccProfile.PROP_MAXVEL).getValue(SI.METERS_PER_SECOND), 1e-9);
      assertEquals(0.5, occ.getDiameter(), 1e-9);
      assertEquals(2, occ.getProfileValue(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR).getValue(Unit.ONE), 1e-9);
      CompRestrictions restr = occ.getProfileValue(OccProfile.PROP_RESTRICTED_COMPONENTS);
      assertEquals(Mode.FROM_LIST, restr.getTypeInfo(Type.ROOM).mode);
      assertFalse(restr.getTypeInfo(Type.ROOM).rejected);
      assertEquals(List.of(a), restr.getObjs(EgressRoom.class));
    }

    undo();
    assertEquals(0, UrnUtil.getDominant(fast.get(OccProfile.PROP_PRIORITY_LEVEL)));
    assertEquals(1.19, fast.get(OccProfile.PROP_MAXVEL).getMax().getValue(SI.METERS_PER_SECOND), 1e-9);
    assertEquals(Mode.NONE, fast.get(OccProfile.PROP_RESTRICTED_COMPONENTS).getTypeInfo(Type.ROOM).mode);
    assertFalse(Undo.UI_HOOK_UNDO.isEnabled());
  }

  /** Reset to Defaults asks first: No keeps the entries, Yes puts the defaults in, which OK then stores. */
  @Test
  void resetAsksFirst() throws Exception {
    JDialog dlg = open(EditProps.UI_HOOK_PROFILES, "Profiles", "Fast");
    set(dlg, "Speed:", "2");
    clickLater(dlg, "Reset to Defaults...");
    click(dialog("Confirm Reset"), "No");
    assertEquals("2", field(dlg, "Speed:").getText());
    clickLater(dlg, "Reset to Defaults...");
    click(dialog("Confirm Reset"), "Yes");
    assertEquals("1.19 m/s", field(dlg, "Speed:").getText());
    set(dlg, "Priority:", "1");
    click(dlg, "OK");
    assertEquals(1.19, fast.get(OccProfile.PROP_MAXVEL).getMax().getValue(SI.METERS_PER_SECOND), 1e-9);
    assertEquals(1, UrnUtil.getDominant(fast.get(OccProfile.PROP_PRIORITY_LEVEL)));
  }

  /** The profile editor's checks: a narrow-geometry diameter not below the diameter, an empty list of rooms to use, detailed output that the user does not confirm. */
  @Test
  void profileChecks() throws Exception {
    JDialog dlg = open(EditProps.UI_HOOK_PROFILES, "Profiles", "Fast");
    press(dlg, "Reduce diameter to move through narrow geometry");
    type(dlg, "Minimum Diameter:", "46 cm");
    assertEquals("Minimum diameter for movement through narrow geometry must be smaller than the regular diameter.",
        refusal(dlg, "Invalid Minimum Diameter"));
    type(dlg, "Minimum Diameter:", "40 cm");

    choose(dlg, "Rooms:", Mode.FROM_LIST);
    assertEquals("Choose the Rooms to use, or another mode.", refusal(dlg, "Invalid Entry"));
    choose(dlg, "Rooms:", Mode.NONE);

    press(dlg, "Output Detailed Data");
    clickLater(dlg, "OK");
    click(dialog("Detailed Output"), "No");
    assertTrue(dlg.isShowing());
    clickLater(dlg, "OK");
    click(dialog("Detailed Output"), "Yes");
    assertEquals(0.4, fast.get(OccProfile.PROP_SHAPE).geomShoulderWidth.getValue(SI.METER), 1e-9);
    assertTrue(UrnUtil.getDominant(fast.get(OccProfile.PROP_PRINT_EXTRA_OUTPUT)));
  }

  /** A template with members per profile; a total below 1, or a leader's profile without a member, is refused. */
  @Test
  void templateMembersPerProfile() throws Exception {
    JDialog dlg = open(EditProps.UI_HOOK_GROUP_TEMPLATES, "Movement Group Templates", null);
    press(dlg, "New");
    press(dlg, "Specify Number of Members per Profile");
    // The editors of the numbers: in all, then for Fast and for Slow.
    List<OccGroupsPanel.GroupCreationEditor> counts = onEdt(() -> find(dlg, OccGroupsPanel.GroupCreationEditor.class));
    assertEquals("Total number of members must be at least 1.", refusal(dlg, "Invalid data"));
    EventQueue.invokeLater(() -> counts.get(1).doClick());
    JDialog creation = dialog("Group Creation");
    set(creation, "Number of Members:", "2");
    click(creation, "OK");
    press(dlg, "Follow Leader");
    choose(dlg, "Leader's Profile:", md.profiles.flatten(OccProfile.class).get(0));
    assertEquals("Leader's Profile must have minimum number of members set to at least 1.", refusal(dlg, "Invalid data"));
    choose(dlg, "Leader's Profile:", fast);
    click(dlg, "OK");

    OccGroupTypeObj template = md.occGroupTypes.flatten(OccGroupTypeObj.class).get(0);
    assertTrue(template.get(OccGroupTypeObj.PROP_SPECIFY_PROFILES));
    assertEquals(fast, template.get(OccGroupTypeObj.PROP_LEADER_PROFILE));
    assertEquals(2, template.get(OccGroupTypeObj.PROP_PROFILE_DATA).get(fast).prefNumberOfMembers.getMin().getValue(Unit.ONE));
  }

  /** A movement group's distance and slowdown time. */
  @Test
  void groupDistanceAndSlowdown() throws Exception {
    JDialog dlg = open(EditProps.UI_HOOK_GROUPS, "Movement Groups", null);
    press(dlg, "New");
    type(dlg, "Max Distance:", "5");
    type(dlg, "Slowdown Time:", "4 s");
    click(dlg, "OK");
    OccGroupObj group = md.occGroups.flatten(OccGroupObj.class).get(0);
    assertEquals(5, group.get(OccGroupObj.PROP_MAX_DISTANCE).getValue(SI.METER), 1e-9);
    assertEquals(4, group.get(OccGroupObj.PROP_SLOWDOWN_TIME).getValue(SI.SECOND), 1e-9);
  }

  /** Edit... of the shape editor opens the vehicle shapes on the shape chosen; a shape made there is offered at once. */
  @Test
  void editOpensTheVehicleShapesOnTheShapeChosen() throws Exception {
    JDialog shapes = open(EditProps.UI_HOOK_VEHICLE_SHAPES, "Vehicle Shapes", null);
    press(shapes, "New");
    click(shapes, "OK");

    JDialog dlg = open(EditProps.UI_HOOK_PROFILES, "Profiles", "Fast");
    JComboBox<?> type = (JComboBox<?>) after(dlg, "Shape:");
    edt(() -> type.setSelectedIndex(1));
    JComboBox<?> vehicle = (JComboBox<?>) after(dlg, "Vehicle Shape:");
    edt(() -> vehicle.setSelectedIndex(1));
    clickLaterHolding(dlg, "Edit...");
    JDialog edit = dialog("Vehicle Shapes");
    JList<?> list = find(edit, JList.class).get(0);
    assertEquals("Vehicle Shape 1", onEdt(() -> list.getSelectedValue().toString()));
    press(edit, "New");
    click(edit, "OK");
    assertEquals(3, onEdt(vehicle::getItemCount));
    click(dlg, "OK");
    assertEquals("Vehicle Shape 1", fast.get(OccProfile.PROP_SHAPE).vehicleShape.getName());
    assertEquals(0.4558, md.agents.flatten(EgressAgent.class).get(0).getDiameter(), 1e-9);
  }

  /** Each mode gives the info of its type; only the list mode keeps its objects, avoided or the only ones used. */
  @Test
  void restrictionsMapping() throws Exception {
    EgressRoom a = md.floors.flatten(EgressRoom.class).get(0);
    CompRestrictionsPanel restr = onEdt(() -> new CompRestrictionsPanel(md, p -> false));
    guiPanel pnl = new guiPanel();
    edt(() -> restr.addToLayout(pnl));
    List<JComboBox> combos = onEdt(() -> find(pnl, JComboBox.class));
    // For each type: its mode, and whether its list is of the ones used.
    JComboBox<?> roomMode = combos.get(2), roomAccepted = combos.get(3), elevatorMode = combos.get(4);
    edt(() -> {
      roomMode.setSelectedItem(Mode.FROM_LIST);
      roomAccepted.setSelectedItem(false);
      find(pnl, ObjChooser.class).get(1).setObjs(List.of(a));
    });
    for (Mode mode : Type.ELEVATOR.modes) {
      edt(() -> elevatorMode.setSelectedItem(mode));
      CompRestrictions r = onEdt(restr::commit);
      assertEquals(mode, r.getTypeInfo(Type.ELEVATOR).mode);
      // The elevators' list, in the list mode, is of the ones used.
      assertEquals(List.of(Mode.ALL, Mode.UP_ONLY, Mode.DOWN_ONLY).contains(mode), r.getTypeInfo(Type.ELEVATOR).rejected, mode.name());
      assertTrue(r.getTypeInfo(Type.ROOM).rejected);
      assertEquals(List.of(a), r.getObjs(EgressRoom.class));
    }
    edt(() -> roomMode.setSelectedItem(Mode.NONE));
    CompRestrictions r = onEdt(restr::commit);
    assertFalse(r.getTypeInfo(Type.ROOM).rejected);
    assertTrue(r.getObjs(EgressRoom.class).isEmpty());
    edt(() -> restr.init(r));
    assertEquals(r, onEdt(restr::commit));
  }
}
