// Stand-in for the maker's shared library (not available): one reference from a source object to a target object.
package thunderheadeng.dependencies;

/**
 * The source holds the target, with a link of some kind, in the way that callback stands for (null
 * when it is held in no way that can be changed, as a group holds its members).
 */
public class Dependency<D, C extends IDirectDependent<D>, S, T> {
    public final S source;
    public final C callback;
    public final T target;
    private final DLink d_link;

    public Dependency(S source, DLink link, C callback, T target) {
        this.source = source;
        this.callback = callback;
        this.target = target;
        d_link = link;
    }

    public DLink link() {
        return d_link;
    }

    public boolean supportsReplacement() {
        return callback != null && callback.replDep() != null;
    }

    public void replaceDependency(D domain, T oldRef, T newRef) {
        callback.replDep().replace(domain, source, oldRef, newRef);
    }
}
