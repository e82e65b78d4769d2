// Stand-in for the simulator (a whole engine, not rebuilt here): what a run knows of the building and its occupants.
package inferno.sim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;

import javax.vecmath.Point3d;

import thunderheadeng.util.ITaskProgress;

/**
 * Rooms, doors and occupants, by index. init gives each occupant its route: the doors, in order,
 * of the shortest way in straight lines through door centres to the nearest exit it may use.
 */
public class KB implements Serializable {
    private static final long serialVersionUID = 1L;

    public record Room(String name, Point3d[] outline) implements Serializable {
    }

    /** room2 is -1 for an exit; a one-way door is passed only from room1 to room2. */
    public record Door(String name, Point3d a, Point3d b, int room1, int room2, boolean oneWay) implements Serializable {
        public Point3d mid() {
            Point3d m = new Point3d();
            m.interpolate(a, b, 0.5);
            return m;
        }
    }

    /** speed in m/s, diameter in m; exits are the doors it may leave by, null for any exit. */
    public record Occupant(String name, String profile, String behavior, Point3d pos, int room, double speed,
                           double diameter, int[] exits) implements Serializable {
    }

    private final Param d_params;
    private final List<Room> d_rooms = new ArrayList<>();
    private final List<Door> d_doors = new ArrayList<>();
    private final List<Occupant> d_occs = new ArrayList<>();
    private int[][] d_routes;

    public KB(Param params) {
        d_params = params;
    }

    public Param getParams() {
        return d_params;
    }

    public int addRoom(Room room) {
        d_rooms.add(room);
        return d_rooms.size() - 1;
    }

    public int addDoor(Door door) {
        d_doors.add(door);
        return d_doors.size() - 1;
    }

    public void addOccupant(Occupant occ) {
        d_occs.add(occ);
    }

    public List<Room> getRooms() {
        return d_rooms;
    }

    public List<Door> getDoors() {
        return d_doors;
    }

    public List<Occupant> getOccupants() {
        return d_occs;
    }

    /** Finds the routes. */
    public void init(ITaskProgress progress) {
        progress.setMessage("Finding routes");
        d_routes = new int[d_occs.size()][];
        for (int i = 0; i < d_occs.size(); i++) {
            progress.check();
            d_routes[i] = route(d_occs.get(i));
        }
    }

    /** The doors of the occupant's route, its exit last; null when it has none. */
    public int[] getRoute(int occ) {
        return d_routes[occ];
    }

    /** The points of the route: the occupant's position, then the centre of each door. */
    public Point3d[] getRoutePoints(int occ) {
        int[] route = d_routes[occ];
        Point3d[] pts = new Point3d[route.length + 1];
        pts[0] = d_occs.get(occ).pos();
        for (int i = 0; i < route.length; i++) {
            pts[i + 1] = d_doors.get(route[i]).mid();
        }
        return pts;
    }

    /** The side by which a door is passed from room r: 0 from room1, 1 from room2; -1 when it cannot be. */
    private int side(Door d, int r) {
        return d.room1() == r ? 0 : d.room2() == r && !d.oneWay() ? 1 : -1;
    }

    /** Shortest path over the states (door, side passed from), by Dijkstra. */
    private int[] route(Occupant o) {
        if (o.room() < 0 || o.speed() <= 0) {
            return null;
        }
        int n = d_doors.size();
        double[] dist = new double[2 * n];
        int[] prev = new int[2 * n];
        Arrays.fill(dist, Double.POSITIVE_INFINITY);
        Arrays.fill(prev, -1);
        PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
        for (int d = 0; d < n; d++) {
            int s = side(d_doors.get(d), o.room());
            if (s >= 0) {
                dist[2 * d + s] = o.pos().distance(d_doors.get(d).mid());
                queue.add(new double[] { dist[2 * d + s], 2 * d + s });
            }
        }
        boolean[] done = new boolean[2 * n];
        while (!queue.isEmpty()) {
            int st = (int) queue.poll()[1];
            if (done[st]) {
                continue;
            }
            done[st] = true;
            Door door = d_doors.get(st / 2);
            int into = st % 2 == 0 ? door.room2() : door.room1();
            if (into < 0) {
                if (o.exits() == null || Arrays.stream(o.exits()).anyMatch(e -> e == st / 2)) {
                    List<Integer> path = new ArrayList<>();
                    for (int s = st; s >= 0; s = prev[s]) {
                        path.add(0, s / 2);
                    }
                    return path.stream().mapToInt(Integer::intValue).toArray();
                }
                continue;
            }
            for (int e = 0; e < n; e++) {
                int s = side(d_doors.get(e), into);
                if (e == st / 2 || s < 0) {
                    continue;
                }
                double nd = dist[st] + door.mid().distance(d_doors.get(e).mid());
                if (nd < dist[2 * e + s]) {
                    dist[2 * e + s] = nd;
                    prev[2 * e + s] = st;
                    queue.add(new double[] { nd, 2 * e + s });
                }
            }
        }
        return null;
    }
}
