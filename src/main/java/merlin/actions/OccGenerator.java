package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/**
 * Places occupants in rooms so that none leaves its room or overlaps another, at random or on a
 * hexagonal grid, drawing only from the Random it is given.
 */
public class OccGenerator {
  /** A room with its bounds and area, ready for placing occupants. */
  public record Model(IEgressOccupiable room, double minX, double minY, double maxX, double maxY, double z, double area) {
  }

  private final MerlinData d_md;
  private final Random d_rng;
  private final List<Model> d_models;
  private final double d_diam;
  private final int d_maxAttempts;

  /**
   * @param maxDiam the spacing of occupants' centres, in meters
   * @param maxAttempts how many random points each occupant may try
   * @param timeStep, profile, behavior unused when the given occupants are moved, the only way
   *        this generator is used
   */
  public OccGenerator(MerlinData md, Random rng, List<Model> models, double maxDiam, UnitDouble timeStep,
                      int maxAttempts, OccProfile profile, Object behavior)
  {
    d_md = md;
    d_rng = rng;
    d_models = models;
    d_diam = maxDiam;
    d_maxAttempts = maxAttempts;
  }

  public static List<Model> getModels(Collection<? extends IEgressOccupiable> rooms) {
    List<Model> models = new ArrayList<>();
    for (IEgressOccupiable room : rooms) {
      Point3d[] outline = room.getOutline();
      double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, area = 0;
      for (int i = 0; i < outline.length; i++) {
        Point3d a = outline[i], b = outline[(i + 1) % outline.length];
        minX = Math.min(minX, a.x);
        minY = Math.min(minY, a.y);
        maxX = Math.max(maxX, a.x);
        maxY = Math.max(maxY, a.y);
        area += a.x * b.y - b.x * a.y;
      }
      models.add(new Model(room, minX, minY, maxX, maxY, outline[0].z, Math.abs(area) / 2));
    }
    return models;
  }

  /** The widest shoulder width that the profiles allow, in meters. */
  public static double getMaxDiam(Set<OccProfile> profiles) {
    double max = 0;
    for (OccProfile p : profiles) {
      max = Math.max(max, p.get(OccProfile.PROP_DIAMETER).getMax().getValue(SI.METER));
    }
    return max;
  }

  /**
   * Moves the given occupants to new places in the rooms.
   *
   * @param count how many occupants to place, the size of agents
   * @param distMode 1 at random, 0 evenly on a hexagonal grid
   * @param mode 2 moves the given occupants
   * @return false when they cannot all be placed; those placed by then keep their new places
   */
  public boolean generate(int count, int distMode, int mode, Collection<EgressAgent> agents) {
    Set<IEgressOccupiable> rooms = new HashSet<>();
    d_models.forEach(m -> rooms.add(m.room()));
    // Occupants that stay where they are must not be overlapped either.
    List<Point3d> taken = new ArrayList<>();
    for (EgressAgent other : d_md.agents.flatten(EgressAgent.class, a -> !agents.contains(a) && rooms.contains(a.getRoom()))) {
      taken.add(other.getLocation().point());
    }
    List<OccLocation> places = distMode == 0 ? gridPlaces(count, taken) : randomPlaces(count, taken);
    if (places == null) {
      return false;
    }
    int i = 0;
    for (EgressAgent agent : agents) {
      agent.setLocation(places.get(i++));
    }
    return true;
  }

  private List<OccLocation> randomPlaces(int count, List<Point3d> taken) {
    double totalArea = d_models.stream().mapToDouble(Model::area).sum();
    List<OccLocation> places = new ArrayList<>();
    while (places.size() < count) {
      OccLocation place = null;
      for (int attempt = 0; place == null && attempt < d_maxAttempts; attempt++) {
        double r = d_rng.nextDouble() * totalArea;
        Model m = d_models.get(d_models.size() - 1);
        for (Model candidate : d_models) {
          r -= candidate.area();
          if (r < 0) {
            m = candidate;
            break;
          }
        }
        place = tryPlace(m, m.minX() + d_rng.nextDouble() * (m.maxX() - m.minX()),
                         m.minY() + d_rng.nextDouble() * (m.maxY() - m.minY()), taken);
      }
      if (place == null) {
        return null;
      }
      places.add(place);
    }
    return places;
  }

  /**
   * Lays a hexagonal grid over the rooms, as wide as lets all occupants in, and takes an even
   * share of its points. The grid's offset is drawn at random.
   */
  private List<OccLocation> gridPlaces(int count, List<Point3d> taken) {
    double totalArea = d_models.stream().mapToDouble(Model::area).sum();
    double spacing = Math.max(d_diam, Math.sqrt(2 * totalArea / (Math.sqrt(3) * Math.max(count, 1))));
    double offsetX = d_rng.nextDouble(), offsetY = d_rng.nextDouble();
    while (true) {
      List<OccLocation> points = new ArrayList<>();
      double rowHeight = spacing * Math.sqrt(3) / 2;
      for (Model m : d_models) {
        int row = 0;
        for (double y = m.minY() + offsetY * rowHeight; y <= m.maxY(); y += rowHeight, row++) {
          for (double x = m.minX() + (offsetX + (row % 2) / 2.0) * spacing; x <= m.maxX(); x += spacing) {
            OccLocation place = tryPlace(m, x, y, taken);
            if (place != null) {
              points.add(place);
              taken.remove(taken.size() - 1);
            }
          }
        }
      }
      if (points.size() >= count) {
        List<OccLocation> places = new ArrayList<>();
        for (int i = 0; i < count; i++) {
          places.add(points.get(i * points.size() / count));
        }
        return places;
      }
      if (spacing <= d_diam) {
        return null;
      }
      spacing = Math.max(d_diam, spacing * 0.95);
    }
  }

  /** The place at (x, y) in m, marked as taken, or null when it does not fit there. */
  private OccLocation tryPlace(Model m, double x, double y, List<Point3d> taken) {
    if (!m.room().holds(x, y, d_diam / 2)) {
      return null;
    }
    for (Point3d p : taken) {
      if (Math.abs(p.z - m.z()) < 1e-6 && Math.hypot(p.x - x, p.y - y) < d_diam) {
        return null;
      }
    }
    Point3d point = new Point3d(x, y, m.z());
    taken.add(point);
    return new OccLocation(m.room(), point);
  }
}
