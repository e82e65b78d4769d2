// Stand-in for the maker's shared library (not available): a way in which objects hold references to other objects.
package thunderheadeng.dependencies;

public interface IDirectDependent<D> {
    /** How the references held this way are switched to other objects; null when they cannot be. */
    default IReplDep<D> replDep() {
        return null;
    }

    interface IReplDep<D> {
        /** Makes src refer to newRef wherever it referred to oldRef; a null newRef drops the reference. */
        void replace(D domain, Object src, Object oldRef, Object newRef);

        /** Records, in the domain's undo step, an entry that gives src back its reference to ref. */
        void insertUndoEntry(D domain, Object src, Object ref);
    }
}
