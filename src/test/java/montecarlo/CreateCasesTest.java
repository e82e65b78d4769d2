/*
 * Runs CreateCases on the test model written into the temporary folder and reads back the case
 * files it writes. cases applies a fixed seed of 3 and the install folder override. caseAgents
 * reads a case from m_variations beside the model, and names compares each case occupant's
 * position with the original at the same index. In these tests each further run in the same folder
 * writes to m_variations1, m_variations2 and so on.
 */
package montecarlo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.egress.agents.EgressAgent;
import merlin.io.MerlinIO;

/** The rules that the montecarlo cases rest on, set on CreateCases as Run sets them. */
class CreateCasesTest {
  @TempDir
  File dir;

  private CreateCases cases(File pth, int n, String... scenarios) {
    CreateCases cc = new CreateCases(pth, n, List.of(scenarios));
    cc.installFolderOverride = dir;
    // A fixed seed makes the generated cases, and so the counts asserted, repeat from run to run.
    cc.d_rseed = 3;
    return cc;
  }

  private static List<EgressAgent> caseAgents(File pth, String path) throws Exception {
    // The path is resolved inside m_variations, so "../m_variations1/..." reaches the output of a
    // later run.
    return TestModels.agents(new File(pth.getParentFile(), "m_variations/" + path));
  }

  private static Set<String> names(List<EgressAgent> agents, boolean moved, List<EgressAgent> before) {
    Set<String> result = new HashSet<>();
    for (int i = 0; i < agents.size(); i++) {
      // Pairs occupants by index, which requires the case to keep the original order. moved true
      // collects those whose point changed; false collects those left in place.
      if (moved != agents.get(i).getLocation().point().equals(before.get(i).getLocation().point())) {
        result.add(agents.get(i).getName());
      }
    }
    return result;
  }

  @Test
  void pathFiltersChooseWhoMoves() throws Exception {
    File pth = TestModels.write(dir);
    CreateCases cc = cases(pth, 1);
    // Of the occupants taken in by "Occupants/", those that the position filter for "Staff"
    // excludes stay put, and only Occ 6 to 9 move.
    cc.filters.put(CreateCases.PathFilterType.INCLUDE, new CreateCases.PathFilter(true, new ArrayList<>(List.of("Occupants/"))));
    cc.filters.put(CreateCases.PathFilterType.EXCLUDE_POS, new CreateCases.PathFilter(false, new ArrayList<>(List.of("Staff"))));
    cc.generate();
    Set<String> moved = names(caseAgents(pth, "m_1.pth"), true, TestModels.agents(pth));
    assertEquals(Set.of("Occ 6", "Occ 7", "Occ 8", "Occ 9"), moved);
  }

  @Test
  void profileSpecSharesOutProfilesInProportion() throws Exception {
    File pth = TestModels.write(dir);
    CreateCases cc = cases(pth, 1);
    // "50/SLOW" gives half of the 10 occupants the Slow profile, which makes 5.
    cc.profRng = CreateCases.ProfileRng.parse("50/SLOW");
    cc.generate();
    long slow = caseAgents(pth, "m_1.pth").stream().filter(a -> a.getProfile().getName().equals("Slow")).count();
    assertEquals(5, slow);
  }

  @Test
  void roomRulesLimitWhereOccupantsGo() throws Exception {
    File pth = TestModels.write(dir);
    List<EgressAgent> before = TestModels.agents(pth);
    // With the default room rule every occupant stays in its own room, checked here on the third
    // case.
    CreateCases same = cases(pth, 3);
    same.generate();
    List<EgressAgent> after = caseAgents(pth, "m_3.pth");
    for (int i = 0; i < after.size(); i++) {
      assertEquals(((INamed) before.get(i).getRoom()).getName(), ((INamed) after.get(i).getRoom()).getName());
    }

    CreateCases union = cases(pth, 3);
    union.roomRule = CreateCases.RoomRule.UNION;
    union.generate();
    CreateCases any = cases(pth, 3);
    any.roomRule = CreateCases.RoomRule.ANY;
    any.generate();
    Set<String> unionRooms = new HashSet<>(), anyRooms = new HashSet<>();
    for (int i = 1; i <= 3; i++) {
      // The union run wrote m_variations1 and the any run m_variations2; union allows only rooms A
      // and B, while any also reaches C.
      caseAgents(pth, "../m_variations1/m_" + i + ".pth").forEach(a -> unionRooms.add(((INamed) a.getRoom()).getName()));
      caseAgents(pth, "../m_variations2/m_" + i + ".pth").forEach(a -> anyRooms.add(((INamed) a.getRoom()).getName()));
    }
    assertEquals(Set.of("A", "B"), unionRooms);
    assertEquals(Set.of("A", "B", "C"), anyRooms);
  }

  @Test
  void uniformDistributionSpacesOccupantsOnAGrid() throws Exception {
    File pth = TestModels.write(dir);
    CreateCases cc = cases(pth, 1);
    cc.distPosRule = CreateCases.DistPos.UNIFORM;
    cc.generate();
    List<EgressAgent> agents = caseAgents(pth, "m_1.pth");
    // Uniform placement moves all 10 occupants.
    assertEquals(10, names(agents, true, TestModels.agents(pth)).size());
    // Staff: 6 in a 10x8 m room lie on a grid far wider than their width.
    for (int i = 0; i < 6; i++) {
      for (int j = 0; j < i; j++) {
        // Every pair of the first six is compared once, with j < i, and must be more than 2 m
        // apart.
        assertTrue(agents.get(i).getLocation().point().distance(agents.get(j).getLocation().point()) > 2);
      }
    }
  }

  @Test
  void positionsAreRevertedWhenOccupantsDoNotFit() throws Exception {
    File pth = TestModels.write(dir, 3.5);
    cases(pth, 1).generate();
    // In the model written this way the occupants don't fit, so no case position differs from the
    // original.
    assertEquals(Set.of(), names(caseAgents(pth, "m_1.pth"), true, TestModels.agents(pth)));
  }

  @Test
  void namedScenariosGetAFolderEachWithTheirValuesApplied() throws Exception {
    File pth = TestModels.write(dir);
    cases(pth, 1, "Default", "All slow").generate();
    File out = new File(dir, "m_variations");
    String run = Files.readString(new File(out, "_run.bat").toPath());
    // The run script names the scenario folders quoted, "All slow" first.
    assertTrue(run.contains("\"All slow\" \"Default\""), run);
    MerlinData slowCase = TestModels.read(new File(out, "All slow/m_1.pth"));
    // A scenario's case keeps a single scenario, with that scenario's values applied, so every
    // occupant is Slow.
    assertEquals(1, slowCase.scenarios.getMembers().size());
    assertEquals(Set.of("Slow"), slowCase.agents.flatten(EgressAgent.class).stream().map(a -> a.getProfile().getName()).collect(Collectors.toSet()));
    assertEquals(Set.of("Fast"), TestModels.agents(new File(out, "Default/m_1.pth")).stream().map(a -> a.getProfile().getName()).collect(Collectors.toSet()));
    // An unknown scenario name is rejected when generate runs.
    assertThrows(IllegalArgumentException.class, () -> cases(pth, 1, "Nope").generate());
  }

  @Test
  void scriptsAreWrittenWithoutAnInstallFolderFoundOrThere() throws Exception {
    File pth = TestModels.write(dir);
    CreateCases found = cases(pth, 1);
    // With no override the install folder is looked up, and with a missing one it is absent; both
    // runs must still write their plot scripts.
    found.installFolderOverride = null;
    found.generate();
    CreateCases missing = cases(pth, 1);
    missing.installFolderOverride = new File(dir, "missing");
    missing.generate();
    for (String f : new String[] { "m_variations/_make_plots.bat", "m_variations1/_make_plots.bat" }) {
      assertTrue(new File(dir, f).exists(), f);
    }
  }

  @Test
  void smvReferenceBecomesAbsoluteOrFails() throws Exception {
    File pth = TestModels.write(dir);
    MerlinData md = TestModels.read(pth);
    md.simParams.set(SimParams.SMV_DATA_ENABLE, true);
    md.simParams.set(SimParams.SMV_DATA_FILE_NAME, "fire.smv");
    MerlinIO.writeModel(pth.getPath(), md);
    // An enabled SMV reference to a file that does not exist makes generate fail.
    assertThrows(FileNotFoundException.class, () -> cases(pth, 1).generate());

    File smv = new File(dir, "fire.smv");
    Files.writeString(smv.toPath(), "");
    cases(pth, 1).generate();
    // The case holds the SMV file's path as found beside the model, and it is read from
    // m_variations1, not m_variations.
    assertEquals(smv.getPath(), TestModels.read(new File(dir, "m_variations1/m_1.pth")).simParams.get(SimParams.SMV_DATA_FILE_NAME));
  }
}
