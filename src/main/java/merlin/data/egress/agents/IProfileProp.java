package merlin.data.egress.agents;

import java.util.Optional;

import merlin.data.MerlinData;
import merlin.data.property.IDisplayProp;

import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.value.IValEditor;

/**
 * A property of a profile, of type ProfT, from which each of its occupants takes its own value, of
 * type OccT.
 */
public interface IProfileProp<OccT, ProfT> extends IDisplayProp<ProfT> {
  /** An editor of the profile's value; empty when the property has none of its own. */
  Optional<IValEditor<ProfT>> newValueEditor(MerlinData md, boolean multi);

  /** The value of an occupant of profile whose values are drawn with seed. */
  OccT toOccValue(OccProfile profile, long seed);

  /** The profile's value that gives each of its occupants value. */
  ProfT toProfValue(OccT value);

  /** The description as an HTML label, for tooltips. */
  default String getHtmlDescr() {
    return guiUtil.encodeToHtmlLabel(getDisplayDesc());
  }
}
