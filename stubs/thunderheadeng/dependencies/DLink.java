// Stand-in for the maker's shared library (not available): the kinds of link from an object to an object it depends on.
package thunderheadeng.dependencies;

public enum DLink {
    /** The source holds the target as a member: containment, not a reference the user sees. */
    CONTAINED_BY,
    /** The source refers to the target and needs it. */
    STRONG,
    /** The source refers to the target but does without it: the reference just goes when the target does. */
    WEAK
}
