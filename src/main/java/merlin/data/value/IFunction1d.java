package merlin.data.value;

import java.io.Serializable;

/** A function of one variable, such as the speed of occupants for the density around them. */
public interface IFunction1d extends Serializable {
}
