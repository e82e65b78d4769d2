package merlin.data.egress.agents;

import java.io.Serializable;

/** The 3D model that shows an occupant. */
public interface IAvatar extends Serializable {
  String getName();
}
