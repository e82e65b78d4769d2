package merlin.data.egress.agents;

import thunderheadeng.util.stat.IDistributedVal;

/** A profile property that is a distribution: each occupant draws its value from it. */
public interface IProfilePropDist<SampledT, DistT extends IDistributedVal<SampledT>> extends IProfileProp<SampledT, DistT> {
  @Override
  default SampledT toOccValue(OccProfile profile, long seed) {
    return profile.toOccValue(asProp(), seed, 0L);
  }
}
