package merlin.data;

import java.io.Serializable;

/** An object of the model. */
public interface IMerlinObj extends Serializable {
}
