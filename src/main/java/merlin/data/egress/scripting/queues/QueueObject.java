package merlin.data.egress.scripting.queues;

import java.util.function.Consumer;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.property.DisplayProp;

/** A queue in which occupants wait for a door. */
public class QueueObject extends NamedMerlinObj {
  private static final long serialVersionUID = 1L;

  /** The door at the head of the queue. */
  public static final DisplayProp<EgressDoor> PROP_DOOR = new DisplayProp<>("door", null, Intl.intl("Door"));

  public QueueObject(String name) {
    super(name);
  }

  /** Reports at level a queue whose door is missing from md or disabled. */
  public void validate(MerlinData md, SimError.Level level, Consumer<SimError> addError) {
    EgressDoor door = get(PROP_DOOR);
    if (door == null || !md.floors.flatten(EgressDoor.class).contains(door) || !door.isEnabled()) {
      addError.accept(new SimError(level, String.format(Intl.intl("Queue \"%s\" has no usable door."), getName()),
                                   Intl.intl("Give the queue an enabled door."), this));
    }
  }
}
