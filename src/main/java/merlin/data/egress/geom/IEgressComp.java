package merlin.data.egress.geom;

import merlin.data.ICompElement;

/** A part of the building on a floor: a room or a door. */
public interface IEgressComp extends ICompElement {
}
