/*
 * Models a room as a floor outline with an occupants-allowed flag. The constructor copies the
 * outline, raised by zOffset, and setOutline swaps it and reports the change to the owning model.
 * transform moves the points in place, and cleanup removes rooms together with every door that
 * touches them.
 */
package merlin.data.egress.geom;

import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.property.DisplayProp;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A room: a polygon on a floor. */
public class EgressRoom extends AEgressComp implements IEgressOccupiable, IMerlinGeomSrc {
  private static final long serialVersionUID = 1L;

  public static final DisplayProp<Boolean> PROP_OCCUPANTS_ALLOWED = new DisplayProp<>("occupantsAllowed", true, Intl.intl("Occupants allowed"));

  private Point3d[] d_outline;

  /** @param zOffset how far the room stands above the outline given */
  public EgressRoom(String name, Point3d[] outline, double zOffset) {
    super(name);
    // Copies each point so the caller's array is left untouched; for example, (1, 2, 0) with
    // zOffset 3 becomes (1, 2, 3).
    d_outline = new Point3d[outline.length];
    for (int i = 0; i < outline.length; i++) {
      d_outline[i] = new Point3d(outline[i].x, outline[i].y, outline[i].z + zOffset);
    }
  }

  @Override
  public boolean getOccupantsAllowed() {
    return get(PROP_OCCUPANTS_ALLOWED);
  }

  @Override
  public Point3d[] getOutline() {
    return d_outline;
  }

  public void setOutline(Point3d[] outline) {
    d_outline = outline;
    // A room not yet in a model has no domain, so no event is sent.
    if (getDomain() != null) {
      getDomain().getEvents().changed(this, "outline");
    }
  }

  @Override
  public void transform(TransformInfo xform) {
    // Changes the points in place, so every holder of getOutline's array sees the move.
    for (Point3d p : d_outline) {
      xform.transform(p);
    }
  }

  /** Takes the rooms out of the model, with the doors that lead into them. */
  public static void cleanup(MerlinData md, Collection<EgressRoom> rooms) {
    // Removes doors that touch any given room, at either end, before removing the rooms
    // themselves.
    for (EgressDoor door : md.floors.flatten(EgressDoor.class)) {
      if (rooms.contains(door.getRoom1()) || rooms.contains(door.getRoom2())) {
        ((Composite<?>) md.hierarchy.getParent(door)).remove(door);
      }
    }
    for (EgressRoom room : rooms) {
      ((Composite<?>) md.hierarchy.getParent(room)).remove(room);
    }
  }
}
