/*
 * Checks isLabelActiveOverride on two profiles, each customized in scenario S for one property.
 * Nothing is marked until S is made the active scenario; after that, a single object and property
 * is marked only if S customizes that pair. Over several objects in the cases asserted, an object
 * counts as marked when S customizes any of the given properties for it. The result is true when
 * all objects are marked and false when none are.
 */
package merlin.data.scenario;

import static merlin.data.scenario.ScenarioUtil.isLabelActiveOverride;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;

class ScenarioUtilTest {
  /** Marked only in a non-default active scenario that customizes the property; mixed over objects is null. */
  @Test
  void labelMarksACustomizedPropertyOfTheActiveScenario() {
    MerlinData md = new MerlinData(false);
    OccProfile a = new OccProfile("A"), b = new OccProfile("B");
    Scenario s = new Scenario("S", false);
    md.scenarios.add(s);
    s.setCustomVal(a, OccProfile.PROP_DIAMETER, OccProfile.PROP_DIAMETER.defVal);
    s.setCustomVal(b, OccProfile.PROP_MAXVEL, OccProfile.PROP_MAXVEL.defVal);
    assertEquals(false, isLabelActiveOverride(md, a, OccProfile.PROP_DIAMETER));

    md.scenarios.setActive(s);
    assertEquals(true, isLabelActiveOverride(md, a, OccProfile.PROP_DIAMETER));
    assertEquals(false, isLabelActiveOverride(md, a, OccProfile.PROP_MAXVEL));
    assertEquals(false, isLabelActiveOverride(md, b, OccProfile.PROP_DIAMETER));
    assertNull(isLabelActiveOverride(md, List.of(a, b), Set.of(OccProfile.PROP_DIAMETER)));
    assertEquals(true, isLabelActiveOverride(md, List.of(a, b), Set.of(OccProfile.PROP_DIAMETER, OccProfile.PROP_MAXVEL)));
    assertEquals(false, isLabelActiveOverride(md, List.of(a, b), Set.of(OccProfile.PROP_INIT_ORIENT)));
  }
}
