// Stand-in for the maker's shared library (not available): the model that editors commit their values into.
package thunderheadeng.gui;

public interface Mediator {
}
