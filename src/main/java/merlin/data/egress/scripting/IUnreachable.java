package merlin.data.egress.scripting;

import merlin.data.IMerlinObj;
import merlin.data.egress.SimError;

/** Why a destination cannot be reached. */
public interface IUnreachable {
  /** The error of source, which cannot get there. */
  SimError getError(IMerlinObj source);
}
