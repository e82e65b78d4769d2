/*
 * Declares the properties of a movement group, each with a key, a default value and a name to
 * show, and reads them through the inherited get. Only PROP_NAME is answered from the group's own
 * name field. By default the members stay within 3 m of one another, take 2 s to slow down for
 * those behind, follow no leader and keep no social distance within the group.
 */
package merlin.data;

import java.awt.Color;

import merlin.Intl;
import merlin.data.property.DisplayProp;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/** A movement group: occupants that move together, each within a distance of the others. */
public class OccGroupObj extends NamedMerlinObj {
  private static final long serialVersionUID = 1L;

  public static final DisplayProp<String> PROP_NAME = new DisplayProp<>("name", "", Intl.intl("Name"));
  public static final DisplayProp<String> PROP_DESC = new DisplayProp<>("desc", "", Intl.intl("Description"));
  public static final DisplayProp<Boolean> PROP_REQUIRES_GROUP_LEADER = new DisplayProp<>("requiresGroupLeader", false, Intl.intl("Follow Leader"),
      Intl.intl("The members follow the group's leader."));
  public static final DisplayProp<Boolean> PROP_SOCIAL_DIST_IN_GROUP = new DisplayProp<>("socialDistInGroup", false, Intl.intl("Social Distancing within Group"),
      Intl.intl("The members keep their social distance to one another."));
  public static final DisplayProp<UnitDouble> PROP_MAX_DISTANCE = new DisplayProp<>("maxDistance", new UnitDouble(3, SI.METER), Intl.intl("Max Distance"),
      Intl.intl("The distance the members keep within from one another."));
  public static final DisplayProp<UnitDouble> PROP_SLOWDOWN_TIME = new DisplayProp<>("slowdownTime", new UnitDouble(2, SI.SECOND), Intl.intl("Slowdown Time"),
      Intl.intl("The time it takes members to slow down for those that fall behind."));
  public static final DisplayProp<Color> PROP_COLOR = new DisplayProp<>("color", new Color(0, 160, 0), Intl.intl("Color"));

  public OccGroupObj(String name) {
    super(name);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T get(Prop<T> prop) {
    // PROP_NAME is answered from the name field and never passed to super.get, so reading it gives
    // the same text as getName and toString. Any other property, this class's or another's, goes
    // to the superclass's lookup.
    return prop.equals(PROP_NAME) ? (T) getName() : super.get(prop);
  }
}
