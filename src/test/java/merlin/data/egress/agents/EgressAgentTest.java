/*
 * Builds a one-room model in memory with profiles Slow and Fast and a single occupant. It reads
 * and writes the occupant's max speed through the occupant property view from asAgentOccProp. It
 * checks local values kept across a change of base profile and of that profile's value, and a
 * locally set vehicle shape. It also checks that these survive a save and reload through MerlinIO,
 * and that removing them falls back to the base profile.
 */
package merlin.data.egress.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.data.MerlinData;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.agents.EgressAgent.AgentValue;
import merlin.data.egress.geom.EgressRoom;
import merlin.io.MerlinIO;

import montecarlo.TestModels;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.stat.ConstantCurve;

/** An occupant's own (local) values of profile properties override those of its base profile until they are removed. */
class EgressAgentTest {
  @TempDir
  File dir;

  static UnitDouble mps(double v) {
    return new UnitDouble(v, SI.METERS_PER_SECOND);
  }

  @Test
  void localValuesOverrideTheBaseProfileUntilRemoved() throws Exception {
    MerlinData md = new MerlinData(false);
    OccProfile slow = new OccProfile("Slow");
    OccProfile fast = new OccProfile("Fast");
    slow.set(OccProfile.PROP_MAXVEL, new ConstantCurve(mps(0.8)));
    fast.set(OccProfile.PROP_MAXVEL, new ConstantCurve(mps(1.5)));
    md.profiles.add(slow);
    md.profiles.add(fast);
    FloorComposite floor = new FloorComposite("Floor");
    md.floors.add(floor);
    EgressRoom room = new EgressRoom("A", new Point3d[] { new Point3d(0, 0, 0), new Point3d(5, 0, 0), new Point3d(5, 5, 0), new Point3d(0, 5, 0) }, 0);
    floor.add(room);
    EgressAgent occ = new EgressAgent("Occ", slow, new OccLocation(room, new Point3d(1, 1, 0)));
    md.agents.add(occ);
    // Values of this view pair a local flag with a UnitDouble. With nothing set locally, the view
    // reports the base profile's value with the flag false, here Slow's 0.8 m/s.
    Prop<AgentValue<UnitDouble>> speed = EgressAgent.asAgentOccProp(OccProfile.PROP_MAXVEL);

    assertEquals(new AgentValue<>(false, mps(0.8)), occ.get(speed));
    occ.set(speed, new AgentValue<>(true, mps(3)));
    occ.setProfileParent(fast);
    fast.set(OccProfile.PROP_MAXVEL, new ConstantCurve(mps(1.6)));
    // The local 3 m/s outlasts both the switch of base profile to Fast and Fast's change to 1.6
    // m/s. It is the only local value so far.
    assertEquals(new AgentValue<>(true, mps(3)), occ.get(speed));
    assertEquals(1, occ.getProfile().getNumLocal());
    assertSame(fast, occ.getProfile().getProfParent());

    // A vehicle shape of its own: the occupant keeps it over its base profile's cylinder, and the width it had.
    VehicleShape wheelchair = new VehicleShape("Wheelchair");
    md.vehicleShapes.add(wheelchair);
    double width = occ.getDiameter();
    // Setting the shape on the occupant's profile makes it a local value. The 0.7 is the fifth
    // argument of the new OccShape.
    occ.getProfile().set(OccProfile.PROP_SHAPE, new OccProfile.OccShape(wheelchair, null, null, null, 0.7));
    assertSame(wheelchair, occ.getProfileValue(OccProfile.PROP_SHAPE).vehicleShape);
    assertTrue(occ.getProfile().isDefinedLocally(OccProfile.PROP_SHAPE));
    assertEquals(width, occ.getDiameter());
    assertEquals(4, occ.getProfile().getNumLocal(), "speed, shape, and the vehicle shape and squeeze factor it is kept in");

    // The values are saved with the model.
    File f = new File(dir, "m.pth");
    MerlinIO.writeModel(f.getPath(), md);
    // The model is read back from the file written here, so the checks that follow see saved
    // values, not the objects in memory.
    EgressAgent read = TestModels.read(f).agents.flatten(EgressAgent.class).get(0);
    assertEquals(new AgentValue<>(true, mps(3)), read.get(speed));
    assertEquals("Wheelchair", read.getProfileValue(OccProfile.PROP_SHAPE).vehicleShape.getName());

    // Setting the flag false with a null value clears the local speed. The occupant then reads
    // Fast's current 1.6 m/s, not Slow's 0.8, and no local values remain.
    occ.set(speed, new AgentValue<>(false, null));
    occ.removeProfileValue(OccProfile.PROP_SHAPE);
    assertEquals(new AgentValue<>(false, mps(1.6)), occ.get(speed));
    assertFalse(occ.getProfile().isDefinedLocally(OccProfile.PROP_SHAPE));
    assertEquals(fast.get(OccProfile.PROP_SHAPE), occ.getProfileValue(OccProfile.PROP_SHAPE));
    assertEquals(0, occ.getProfile().getNumLocal());
  }
}
