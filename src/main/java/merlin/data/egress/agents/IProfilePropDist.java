package merlin.data.egress.agents;

import merlin.data.MerlinData;

import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.stat.IDistributedVal;

/** A profile property that is a distribution: each occupant draws its value from it. */
public interface IProfilePropDist<SampledT, DistT extends IDistributedVal<SampledT>> extends IProfileProp<SampledT, DistT> {
  @Override
  default SampledT toOccValue(OccProfile profile, long seed) {
    return profile.toOccValue(asProp(), seed, 0L);
  }

  /** Makes editors of values of one type. */
  interface ValEditorFactory<T> {
    IValEditor<T> get(MerlinData md, boolean multi);
  }

  /** What makes editors of one occupant's value; null when there is none. */
  default ValEditorFactory<SampledT> getSampledValEditor() {
    return null;
  }
}
