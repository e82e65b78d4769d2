package merlin.builders;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import merlin.actions.Undo;
import merlin.actions.copypaste.CopyPasteUtil;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;

/** Puts new rooms and doors into the model. */
public class NewCompUtil {
  /**
   * Adds each room to the first floor that has a room at its level, or else to the first floor,
   * and each door to the floor of its first room, which must come before it. A room or door whose
   * name the floors already hold gets a new one.
   *
   * @param undoable whether the open undo step takes them out again
   */
  public static void addEgressComps(MerlinData md, boolean undoable, Collection<? extends IEgressComp> comps) {
    List<FloorComposite> floors = md.floors.flatten(FloorComposite.class);
    Set<String> names = CopyPasteUtil.getInUseNames(md.floors.flatten(INamed.class));
    for (IEgressComp comp : comps) {
      CopyPasteUtil.renamePasteObj(comp, names, CopyPasteUtil.DEFAULT_NAME_GEN);
      EgressRoom room = comp instanceof EgressDoor door ? door.getRoom1() : (EgressRoom) comp;
      FloorComposite floor = floors.stream()
          .filter(f -> f.flatten(EgressRoom.class).stream().anyMatch(r -> r == room || r.getOutline()[0].z == room.getOutline()[0].z))
          .findFirst().orElse(floors.get(0));
      floor.add(comp);
      if (undoable) {
        Undo.insertEntry(removal(floor, comp));
      }
    }
  }

  private static Undo.IUndoEntry removal(FloorComposite floor, IEgressComp comp) {
    return md -> {
      floor.remove(comp);
      return md2 -> {
        floor.add(comp);
        return removal(floor, comp);
      };
    };
  }
}
