/*
 * Writes the simulator's input as text: the settings, each room with its outline, each door with
 * the rooms it joins, and each occupant with its place, room and exits. Numbers use Locale.US, so
 * the decimal point stays '.' in any locale. Doors and occupants name their rooms by index into
 * kb.getRooms(), and occupants name their exits by index into kb.getDoors().
 */
package merlin.actions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;

import inferno.sim.KB;
import inferno.sim.Param;

import merlin.Intl;
import merlin.data.MerlinData;

import thunderheadeng.util.ITaskProgress;

/** The simulator's input file: what a run is given, in text. */
public class WriteMesh {
  /** Writes baseName_input.txt in outDir: the settings, rooms, doors and occupants of the KB. */
  public static void writeInputFile(MerlinData md, File outDir, String baseName, InfernoUtil.KBInfo kbInfo, Param param, ITaskProgress progress)
      throws IOException
  {
    progress.setMessage(Intl.intl("Writing the input file"));
    KB kb = kbInfo.kb;
    try (PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(outDir, baseName + "_input.txt")), StandardCharsets.UTF_8))) {
      w.printf(Locale.US, "model %s%n", md.filename);
      // Each Param field is written with %s, in its own string form.
      w.printf(Locale.US, "dt %s%nmaxTime %s%ndtCsv %s%ndtSnapshot %s%ndebug %s%n", param.dt, param.maxTime, param.dtCsv, param.dtSnapshot, param.debug);
      for (KB.Room r : kb.getRooms()) {
        // A room line is its quoted name and then its outline points separated by spaces, such as
        // room "Office" (0.000,0.000,0.000) (4.000,0.000,0.000).
        w.printf(Locale.US, "room \"%s\" %s%n", r.name(), Arrays.stream(r.outline()).map(WriteMesh::pt).collect(Collectors.joining(" ")));
      }
      List<KB.Room> rooms = kb.getRooms();
      for (KB.Door d : kb.getDoors()) {
        progress.check();
        // A negative room2 writes "outside" in place of a second room, and a one-way door gets "
        // oneway" at the end.
        w.printf(Locale.US, "door \"%s\" %s %s \"%s\" \"%s\"%s%n", d.name(), pt(d.a()), pt(d.b()), rooms.get(d.room1()).name(),
                 d.room2() < 0 ? "outside" : rooms.get(d.room2()).name(), d.oneWay() ? " oneway" : "");
      }
      for (KB.Occupant o : kb.getOccupants()) {
        progress.check();
        // A null exits writes "any"; otherwise each exit index is looked up in kb.getDoors(), so
        // exits {0,2} write the quoted names of the first and third doors.
        w.printf(Locale.US, "occupant \"%s\" %s \"%s\" speed %.3f diameter %.3f profile \"%s\" behavior \"%s\" exits %s%n", o.name(), pt(o.pos()),
                 rooms.get(o.room()).name(), o.speed(), o.diameter(), o.profile(), o.behavior(),
                 o.exits() == null ? "any" : Arrays.stream(o.exits()).mapToObj(i -> "\"" + kb.getDoors().get(i).name() + "\"").collect(Collectors.joining(" ")));
      }
      // PrintWriter does not throw on write errors; checkError flushes and reports whether any
      // write failed, and that becomes an IOException here.
      if (w.checkError()) {
        throw new IOException(Intl.intl("Could not write the input file in ") + outDir);
      }
    }
  }

  private static String pt(Point3d p) {
    // Three decimals, so the point (1.5, 2, 0) gives "(1.500,2.000,0.000)".
    return String.format(Locale.US, "(%.3f,%.3f,%.3f)", p.x, p.y, p.z);
  }
}
