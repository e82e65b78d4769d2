// Stand-in for the maker's shared library (not available): told of a batch of model changes.
package thunderheadeng.util;

public interface IEventObserver {
    void update(Events events);
}
