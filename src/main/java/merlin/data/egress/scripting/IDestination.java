package merlin.data.egress.scripting;

import java.util.Collection;

import merlin.data.egress.geom.IEgressComp;

/** Where an action of a behavior sends occupants. */
public interface IDestination {
  /** Null when occupants at from can get here; else why they cannot. Only reads the model. */
  IUnreachable getUnreachable(IEgressComp from);

  /** The parts of the building by which occupants leave this destination for the next. */
  Collection<? extends IEgressComp> getExitComponents();
}
