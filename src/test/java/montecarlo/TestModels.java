package montecarlo;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.scenario.Scenario;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

/** Models for the tests, written and read as the programs do. */
public class TestModels {
  /**
   * Rooms A (10x8 m) and B (6x8 m) side by side, and an empty room C apart; profiles Slow and
   * Fast; group "Staff" of 6 occupants in A and group "Visitors" of 4 in B, all Fast; a scenario
   * "All slow" that makes every occupant Slow.
   */
  public static File write(File dir) throws Exception {
    return write(dir, 0.4558);
  }

  /** The same, with the occupants' shoulder width in meters. */
  static File write(File dir, double diameter) throws Exception {
    MerlinData md = new MerlinData(false);
    FloorComposite floor = new FloorComposite("Floor");
    md.floors.add(floor);
    EgressRoom a = new EgressRoom("A", rect(0, 0, 10, 8), 0);
    EgressRoom b = new EgressRoom("B", rect(10, 0, 16, 8), 0);
    floor.add(a);
    floor.add(b);
    floor.add(new EgressRoom("C", rect(30, 0, 35, 5), 0));
    OccProfile slow = new OccProfile("Slow");
    OccProfile fast = new OccProfile("Fast");
    fast.set(OccProfile.PROP_DIAMETER, new ConstantCurve(new UnitDouble(diameter, SI.METER)));
    md.profiles.add(slow);
    md.profiles.add(fast);
    Composite<ICompElement> staff = new Composite<>("Staff");
    Composite<ICompElement> visitors = new Composite<>("Visitors");
    md.agents.add(staff);
    md.agents.add(visitors);
    for (int i = 0; i < 6; i++) {
      staff.add(new EgressAgent("Occ " + i, fast, new OccLocation(a, new Point3d(2 + 3 * (i % 3), 2 + 4 * (i / 3), 0))));
    }
    for (int i = 6; i < 10; i++) {
      visitors.add(new EgressAgent("Occ " + i, fast, new OccLocation(b, new Point3d(12 + 2 * (i % 2), 2 + 4 * ((i - 6) / 2), 0))));
    }
    Scenario allSlow = new Scenario("All slow", false);
    md.scenarios.add(allSlow);
    for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
      allSlow.setCustomVal(agent, EgressAgent.PARENT_PROFILE, slow);
    }
    File f = new File(dir, "m.pth");
    MerlinIO.writeModel(f.getPath(), md);
    return f;
  }

  static Point3d[] rect(double x0, double y0, double x1, double y1) {
    return new Point3d[] { new Point3d(x0, y0, 0), new Point3d(x1, y0, 0), new Point3d(x1, y1, 0), new Point3d(x0, y1, 0) };
  }

  public static MerlinData read(File f) throws Exception {
    MerlinData md = new MerlinData(false);
    try (MerlinOIS ois = new MerlinOIS(new FileInputStream(f), false, f.getPath(), (p, t) -> {})) {
      md.loadFrom(ois.readModel(new MerlinOIS.DecisionMaker()));
    }
    return md;
  }

  static List<EgressAgent> agents(File f) throws Exception {
    return read(f).agents.flatten(EgressAgent.class);
  }
}
