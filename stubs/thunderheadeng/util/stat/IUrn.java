// Stand-in for the maker's shared library (not available): a weighted choice among values.
package thunderheadeng.util.stat;

public interface IUrn<T> extends IDistributedVal<T> {
}
