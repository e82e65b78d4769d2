package merlin.data.egress.agents;

import java.io.Serializable;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.IEgressOccupiable;

/** Where an occupant stands: the room and the point. */
public record OccLocation(IEgressOccupiable room, Point3d point) implements Serializable {
}
