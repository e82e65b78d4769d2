package merlin.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import inferno.sim.KB;
import inferno.sim.Param;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.util.ITaskProgress;

public class InfernoUtil {
  /** The simulator's data of a model. */
  public static class KBInfo {
    public final KB kb;

    KBInfo(KB kb) {
      this.kb = kb;
    }
  }

  /** The file's name without its folder and its last extension: the name of its results. */
  public static String rootFn(String path) {
    return new File(path).getName().replaceFirst("[.][^.]+$", "");
  }

  /** The settings of a run of the active scenario, from its simulation parameters. */
  public static Param mkInfernoParam(MerlinApp app, MerlinData md, File outputDir, String baseName, boolean debug) {
    SimParams sp = md.simParams;
    Param p = new Param(outputDir, baseName, debug);
    p.dt = sp.get(SimParams.DT_SIM).getValue(SI.SECOND);
    p.maxTime = sp.get(SimParams.RUNTIME_MAX_FLAG) ? sp.get(SimParams.RUNTIME_MAX).getValue(SI.SECOND) : Double.POSITIVE_INFINITY;
    p.dtCsv = sp.get(SimParams.DT_CSV).getValue(SI.SECOND);
    p.dtSnapshot = Math.max(0, sp.get(SimParams.DT_SNAPSHOT).getValue(SI.SECOND));
    p.force_separation = sp.get(SimParams.FORCE_SEPARATION);
    return p;
  }

  /**
   * The simulator's data of the model as the active scenario makes it: the enabled rooms, the
   * enabled doors between them, and the enabled occupants with their speed, size and the exits of
   * their behavior. Occupants left out are reported in errors.
   */
  public static KBInfo mkInfernoKB(MerlinData md, Param param, List<SimError> errors, ITaskProgress progress) {
    progress.setMessage(Intl.intl("Building the simulator's data"));
    KB kb = new KB(param);
    Map<Object,Integer> indices = new IdentityHashMap<>();
    for (EgressRoom room : md.floors.flatten(EgressRoom.class, EgressRoom::isEnabled)) {
      indices.put(room, kb.addRoom(new KB.Room(room.getName(), room.getOutline())));
    }
    for (EgressDoor door : md.floors.flatten(EgressDoor.class, EgressDoor::isEnabled)) {
      progress.check();
      Integer r1 = indices.get(door.getRoom1());
      Integer r2 = door.getRoom2() == null ? Integer.valueOf(-1) : indices.get(door.getRoom2());
      if (r1 != null && r2 != null) {
        Point3d[] g = door.getDoorGeom();
        indices.put(door, kb.addDoor(new KB.Door(door.getName(), g[0], g[g.length - 1], r1, r2, door.get(EgressDoor.PROP_ONE_WAY))));
      }
    }
    for (EgressAgent occ : MerlinUtil.getEnabledMembers(md, md.agents, EgressAgent.class, true)) {
      progress.check();
      Integer room = indices.get(occ.getRoom());
      if (room == null) {
        errors.add(new SimError(SimError.Level.MODERATE, Intl.intl("The occupant is in no enabled room and is left out."),
                                Intl.intl("Move the occupant to a room."), occ));
        continue;
      }
      Behavior behavior = occ.getBehavior();
      kb.addOccupant(new KB.Occupant(occ.getName(), occ.getProfile().getName(), behavior.getName(), occ.getLocation().point(), room,
                                     occ.getSpeed(), occ.getDiameter(), exits(md, behavior, indices)));
    }
    return new KBInfo(kb);
  }

  /** The doors of the behavior's exits; null for any exit. */
  private static int[] exits(MerlinData md, Behavior behavior, Map<Object,Integer> indices) {
    List<GotoExits> gotos = behavior.deepFlatten(GotoExits.class);
    if (gotos.stream().anyMatch(GotoExits::isGotoAny)) {
      return null;
    }
    Collection<Integer> doors = new ArrayList<>();
    for (GotoExits g : gotos) {
      g.getExits(md).stream().map(indices::get).filter(i -> i != null).forEach(doors::add);
    }
    return doors.stream().mapToInt(Integer::intValue).toArray();
  }
}
