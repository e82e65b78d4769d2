package merlin.data;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProp;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

/**
 * A movement group template: the movement of a group, and how many members the groups made from
 * it get, in all or for each profile.
 */
public class OccGroupTypeObj extends OccGroupObj {
  private static final long serialVersionUID = 1L;

  public static final DisplayProp<Void> PROP_CREATION = new DisplayProp<>("creation", null, Intl.intl("Creation"),
      Intl.intl("How many members the groups made from this template get."));
  public static final DisplayProp<Boolean> PROP_SPECIFY_PROFILES = new DisplayProp<>("specifyProfiles", false, Intl.intl("Specify Number of Members per Profile"));
  public static final DisplayProp<Map<OccProfile, GroupCreationDataObj>> PROP_PROFILE_DATA = new DisplayProp<>("profileData", Map.of(),
      Intl.intl("Members per Profile"));
  /** The profile of the leader; null for any. */
  public static final DisplayProp<OccProfile> PROP_LEADER_PROFILE = new DisplayProp<>("leaderProfile", null, Intl.intl("Leader's Profile"));
  /** Null unless smaller groups are allowed. */
  public static final DisplayProp<ICurve> PROP_MIN_NUMBER_OF_MEMBERS = new DisplayProp<>("minNumberOfMembers", null, Intl.intl("Minimum Number of Members"));
  public static final DisplayProp<ICurve> PROP_PREF_NUMBER_OF_MEMBERS = new DisplayProp<>("prefNumberOfMembers", count(2), Intl.intl("Number of Members"));
  public static final DisplayProp<Boolean> PROP_ALLOW_SMALLER_GROUPS = new DisplayProp<>("allowSmallerGroups", false, Intl.intl("Allow Smaller Groups"));

  public OccGroupTypeObj(String name) {
    super(name);
  }

  private static ICurve count(double n) {
    return new ConstantCurve(new UnitDouble(n, Unit.ONE));
  }

  /** How many members a group gets: in all, or of one profile. */
  public static class GroupCreationDataObj implements Serializable {
    private static final long serialVersionUID = 1L;
    public final ICurve prefNumberOfMembers;
    public final boolean allowSmallerGroups;
    /** Null unless smaller groups are allowed. */
    public final ICurve minNumberOfMembers;

    public GroupCreationDataObj(ICurve prefNumberOfMembers, boolean allowSmallerGroups, ICurve minNumberOfMembers) {
      this.prefNumberOfMembers = prefNumberOfMembers;
      this.allowSmallerGroups = allowSmallerGroups;
      this.minNumberOfMembers = minNumberOfMembers;
    }

    /** The numbers the template gives in all. */
    public GroupCreationDataObj(OccGroupTypeObj template) {
      this(template.get(PROP_PREF_NUMBER_OF_MEMBERS), template.get(PROP_ALLOW_SMALLER_GROUPS), template.get(PROP_MIN_NUMBER_OF_MEMBERS));
    }

    /** No members of the profile, for a profile that the template gives no number. */
    public GroupCreationDataObj(OccProfile profile) {
      this(count(0), false, null);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof GroupCreationDataObj d && allowSmallerGroups == d.allowSmallerGroups && Objects.equals(prefNumberOfMembers, d.prefNumberOfMembers)
          && Objects.equals(minNumberOfMembers, d.minNumberOfMembers);
    }

    @Override
    public int hashCode() {
      return Objects.hash(prefNumberOfMembers, allowSmallerGroups, minNumberOfMembers);
    }
  }
}
