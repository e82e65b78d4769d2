/*
 * Fills a new MerlinData top-level group by top-level group and then writes it with
 * MerlinIO.writeModel. The steps run in an order the references need: rooms exist before the doors
 * that join them, and profiles and the behavior exist before the occupants that use them. Scenario
 * overrides are set last, once every occupant is in md.agents. The rect helper supplies each
 * room's outline as four corners.
 */
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.scenario.Scenario;
import merlin.data.tag.Tag;
import merlin.io.MerlinIO;

import org.jscience.physics.units.SI;

import thunderheadeng.util.stat.UniformCurve;

/**
 * Builds a small model and writes it to the file named on the command line: one floor, two rooms
 * joined by a door, an exit door, two profiles, a behavior that leaves by any exit, ten occupants,
 * a tag on two of them, and a second scenario in which all occupants are slow.
 */
public class BuildDemo {
  public static void main(String[] args) throws Exception {
    MerlinData md = new MerlinData(false);

    FloorComposite floor = new FloorComposite("Floor 0.0 m");
    md.floors.add(floor);
    EgressRoom office = new EgressRoom("Office", rect(0, 0, 10, 8), 0);
    EgressRoom hall = new EgressRoom("Hall", rect(10, 0, 16, 8), 0);
    floor.add(office);
    floor.add(hall);
    // The door lies on the shared edge x=10: the office's east side and the hall's west side. It
    // spans y=3 to y=4.
    floor.add(new EgressDoor("Door", false, office, hall, new Point3d[] { new Point3d(10, 3, 0), new Point3d(10, 4, 0) }));
    // No second room is given. The opening lies on the hall's east edge x=16, from y=5 to y=6.
    floor.add(new EgressDoor("Exit", false, hall, null, new Point3d[] { new Point3d(16, 5, 0), new Point3d(16, 6, 0) }));

    OccProfile slow = new OccProfile("Slow");
    // Each slow occupant's top speed is drawn from a uniform range of 0.8 to 1.0 m/s; fast ones
    // use 1.3 to 1.6 below.
    slow.set(OccProfile.PROP_MAXVEL, new UniformCurve(0.8, 1.0, SI.METERS_PER_SECOND));
    OccProfile fast = new OccProfile("Fast");
    fast.set(OccProfile.PROP_MAXVEL, new UniformCurve(1.3, 1.6, SI.METERS_PER_SECOND));
    md.profiles.add(slow);
    md.profiles.add(fast);

    Behavior toExit = new Behavior("Leave");
    toExit.add(new GotoExits("Goto Any Exit"));
    md.behaviors.add(toExit);

    Composite<ICompElement> officeOccs = new Composite<>("Office staff");
    Composite<ICompElement> hallOccs = new Composite<>("Visitors");
    md.agents.add(officeOccs);
    md.agents.add(hallOccs);
    for (int i = 0; i < 10; i++) {
      boolean inOffice = i < 6;
      // Office seats form a 3 by 2 grid: x is 2, 5 or 8 and y is 2 or 6, all inside 0..10 by 0..8.
      // Hall seats use i=6..9: x is 12 or 14 and y is 2 or 6. For example, i=7 gives (14, 2).
      Point3d p = inOffice ? new Point3d(2 + 3 * (i % 3), 2 + 4 * (i / 3), 0) : new Point3d(12 + 2 * (i % 2), 2 + 4 * ((i - 6) / 2), 0);
      // Names count from 1. Even i gets the fast profile and odd i the slow one, so Occ 1 (i=0) is
      // fast and Occ 2 is slow.
      EgressAgent agent = new EgressAgent("Occ " + (i + 1), i % 2 == 0 ? fast : slow, new OccLocation(inOffice ? office : hall, p));
      agent.set(EgressAgent.PROP_BEHAVIOR, toExit);
      (inOffice ? officeOccs : hallOccs).add(agent);
    }

    Tag first = new Tag("First responders");
    md.tags.add(first);
    // The two tagged occupants are the first two that flatten returns from the six office
    // occupants. Set.of makes each one's TAGS value a set holding only this tag.
    for (EgressAgent agent : officeOccs.flatten(EgressAgent.class).subList(0, 2)) {
      agent.set(MerlinData.TAGS, Set.of(first));
    }

    Scenario allSlow = new Scenario("All slow", false);
    md.scenarios.add(allSlow);
    for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
      // Each occupant from every group under md.agents gets slow as its PARENT_PROFILE value,
      // recorded in allSlow.
      allSlow.setCustomVal(agent, EgressAgent.PARENT_PROFILE, slow);
    }

    // With no command-line argument, the file is demo.pth in the working directory.
    MerlinIO.writeModel(args.length > 0 ? args[0] : "demo.pth", md);
  }

  /**
   * The corners run from (x0,y0) through (x1,y0) and (x1,y1) to (x0,y1), all at z=0. For example,
   * rect(10,0,16,8) gives the hall's four corners.
   */
  private static Point3d[] rect(double x0, double y0, double x1, double y1) {
    return new Point3d[] { new Point3d(x0, y0, 0), new Point3d(x1, y0, 0), new Point3d(x1, y1, 0), new Point3d(x0, y1, 0) };
  }
}
