package merlin.data;

import java.io.Serializable;

import thunderheadeng.gui.IDomainObject;

/** An object of the model. */
public interface IMerlinObj extends Serializable, IDomainObject<MerlinData> {
}
