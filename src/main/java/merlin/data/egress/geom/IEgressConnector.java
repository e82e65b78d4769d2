package merlin.data.egress.geom;

/** A part of the building that occupants pass through from one place to another: a door. */
public interface IEgressConnector extends IEgressComp {
}
