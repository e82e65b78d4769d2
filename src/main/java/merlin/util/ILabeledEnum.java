package merlin.util;

/** An enum constant with a name and a description for the user. */
public interface ILabeledEnum {
  String getName();

  String getDescription();
}
