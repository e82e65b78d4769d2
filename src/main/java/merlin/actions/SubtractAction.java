package merlin.actions;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.builders.NewCompUtil;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.LinkedIdentityHashSet;

/** Carving rooms out of the rooms they overlap. */
public class SubtractAction {
  /** Only the rooms at a subtractor's own level are cut; else every room it overlaps in plan. */
  public static final int SAME_LEVEL = 1;

  /**
   * Cuts each subtractor out of the other rooms of the model that it overlaps. A room that nothing
   * is left of goes to toClean. A room cut into separate parts keeps one and a new room on its floor,
   * with its properties, takes each other part; splits is told of each part with the room it came
   * from. The subtractors are not cut. The occupants that stand where their room was cut away go
   * to the room that holds them. The changes are not recorded for undo: the caller's step restores
   * the groups, the outlines and the occupants' places.
   */
  public static void subtract(MerlinApp app, MerlinData md, int options, Consumer<EgressRoom> toClean,
                              BiConsumer<EgressRoom,EgressRoom> splits, Collection<EgressRoom> subtractors)
  {
    Collection<EgressRoom> gone = new LinkedIdentityHashSet<>();
    for (EgressRoom sub : subtractors) {
      Area cutter = area(sub.getOutline());
      for (EgressRoom room : md.floors.flatten(EgressRoom.class)) {
        double z = room.getOutline()[0].z;
        if (subtractors.contains(room) || gone.contains(room) || (options & SAME_LEVEL) != 0 && z != sub.getOutline()[0].z) {
          continue;
        }
        Area overlap = area(room.getOutline());
        overlap.intersect(cutter);
        if (overlap.isEmpty()) {
          continue;
        }
        Area rest = area(room.getOutline());
        rest.subtract(cutter);
        List<Point3d[]> parts = polygons(rest, z);
        if (parts.isEmpty()) {
          gone.add(room);
          toClean.accept(room);
          continue;
        }
        room.setOutline(parts.get(0));
        List<EgressRoom> pieces = new ArrayList<>();
        for (Point3d[] part : parts.subList(1, parts.size())) {
          EgressRoom piece = new EgressRoom(room.getName(), part, 0);
          room.getLocalValues().forEach((prop, v) -> piece.set(raw(prop), v));
          pieces.add(piece);
        }
        NewCompUtil.addEgressComps(md, false, pieces);
        if (!pieces.isEmpty()) {
          splits.accept(room, room);
          pieces.forEach(p -> splits.accept(room, p));
        }
      }
    }
    List<EgressRoom> rooms = md.floors.flatten(EgressRoom.class, r -> !gone.contains(r));
    md.agents.flatten(EgressAgent.class).forEach(occ -> occ.findRoom(rooms));
  }

  @SuppressWarnings("unchecked")
  private static Prop<Object> raw(Prop<?> prop) {
    return (Prop<Object>) prop;
  }

  private static Area area(Point3d[] outline) {
    Path2D.Double path = new Path2D.Double();
    path.moveTo(outline[0].x, outline[0].y);
    for (int i = 1; i < outline.length; i++) {
      path.lineTo(outline[i].x, outline[i].y);
    }
    path.closePath();
    return new Area(path);
  }

  /**
   * The area as simple polygons at height z, largest first. An area with a hole is cut in two
   * through the hole first, as a room's outline cannot hold one.
   */
  private static List<Point3d[]> polygons(Area area, double z) {
    List<List<Point3d>> loops = new ArrayList<>();
    double[] c = new double[6];
    for (PathIterator it = area.getPathIterator(null); !it.isDone(); it.next()) {
      int type = it.currentSegment(c);
      if (type == PathIterator.SEG_MOVETO) {
        loops.add(new ArrayList<>());
      }
      List<Point3d> loop = loops.get(loops.size() - 1);
      if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO) {
        loop.add(new Point3d(c[0], c[1], z));
      } else if (type == PathIterator.SEG_CLOSE && loop.size() > 1 && loop.get(0).equals(loop.get(loop.size() - 1))) {
        loop.remove(loop.size() - 1);
      }
    }
    List<Point3d[]> result = new ArrayList<>();
    loops.forEach(l -> result.add(l.toArray(new Point3d[0])));
    result.removeIf(l -> Math.abs(signedArea(l)) < 1e-9);
    result.sort(Comparator.comparingDouble(l -> -Math.abs(signedArea(l))));
    // The largest loop is an outline; the loops that turn the other way are holes.
    for (Point3d[] hole : result) {
      if (Math.signum(signedArea(hole)) != Math.signum(signedArea(result.get(0)))) {
        double x = Arrays.stream(hole).mapToDouble(p -> p.x).average().orElseThrow();
        Rectangle2D b = area.getBounds2D();
        List<Point3d[]> parts = new ArrayList<>();
        for (Rectangle2D half : List.of(new Rectangle2D.Double(b.getMinX() - 1, b.getMinY() - 1, x - b.getMinX() + 1, b.getHeight() + 2),
                                        new Rectangle2D.Double(x, b.getMinY() - 1, b.getMaxX() - x + 1, b.getHeight() + 2))) {
          Area part = new Area(half);
          part.intersect(area);
          parts.addAll(polygons(part, z));
        }
        parts.sort(Comparator.comparingDouble(l -> -Math.abs(signedArea(l))));
        return parts;
      }
    }
    return result;
  }

  private static double signedArea(Point3d[] loop) {
    double a = 0;
    for (int i = 0; i < loop.length; i++) {
      Point3d p = loop[i], q = loop[(i + 1) % loop.length];
      a += p.x * q.y - q.x * p.y;
    }
    return a / 2;
  }
}
