package merlin.data.egress.scripting;

/** An action of a behavior that sends occupants somewhere. */
public interface IDestinationAction {
  IDestination getDestination();
}
