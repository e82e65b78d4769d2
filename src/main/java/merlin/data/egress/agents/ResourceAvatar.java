/*
 * Defines the three built-in occupant models as record constants, each pairing a type with a
 * translated name. get filters them by type, and that name serves as both the avatar's name and
 * its printed form.
 */
package merlin.data.egress.agents;

import java.util.List;
import java.util.stream.Stream;

import merlin.Intl;

/** A 3D model that comes with the program. */
public record ResourceAvatar(Type type, String name) implements IAvatar {
  public enum Type {
    OCCUPANT
  }

  public static final ResourceAvatar ADULT = new ResourceAvatar(Type.OCCUPANT, Intl.intl("Adult"));
  public static final ResourceAvatar CHILD = new ResourceAvatar(Type.OCCUPANT, Intl.intl("Child"));
  public static final ResourceAvatar ELDERLY = new ResourceAvatar(Type.OCCUPANT, Intl.intl("Elderly"));

  /** The models of the type. */
  public static List<ResourceAvatar> get(Type type) {
    // Keeps the order ADULT, CHILD, ELDERLY; since all three are OCCUPANT, that type returns every
    // one.
    return Stream.of(ADULT, CHILD, ELDERLY).filter(a -> a.type == type).toList();
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
