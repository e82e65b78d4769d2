package merlin.data.egress.scripting;

import java.util.Collection;
import java.util.Set;

import merlin.Intl;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.property.DisplayProp;

/** The action of joining one of the queues named and waiting in it. */
public class GotoQueue extends NamedMerlinObj {
  private static final long serialVersionUID = 1L;

  public static final DisplayProp<Collection<QueueObject>> PROP_QUEUES = new DisplayProp<>("queues", Set.of(), Intl.intl("Queues"));

  public GotoQueue(String name) {
    super(name);
  }

  public Collection<QueueObject> getQueues() {
    return get(PROP_QUEUES);
  }
}
