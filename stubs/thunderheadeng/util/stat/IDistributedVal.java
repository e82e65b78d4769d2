// Stand-in for the maker's shared library (not available): a value drawn from a distribution.
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.Random;

public interface IDistributedVal<T> extends Serializable {
    T sample(Random rng);
}
